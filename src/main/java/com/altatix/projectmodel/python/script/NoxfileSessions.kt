/*
 * Finds nox sessions by parsing noxfile.py into a syntax tree and walking only its top-level
 * decorated definitions. A function counts when one of its decorators is nox.session, bare or
 * called. Its session name comes from a plain string name= argument, else from the function's own
 * name. Its line is the function's start line.
 */
package com.altatix.projectmodel.python.script

import com.altatix.projectmodel.python.manager.PythonProjectView
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/** Nox sessions: the functions of `noxfile.py` decorated `@nox.session`, each run as `nox -s <name>`. */
class NoxfileSessions : PythonScriptSource {

    override val id = "nox"
    override val label = "nox"

    override fun read(project: PythonProjectView, declared: Set<String>): List<PythonScript> {
        val file = project.here("noxfile.py") ?: return emptyList()
        val tree = project.files.read(file)?.let { SyntaxParser.parse("python", it) } ?: return emptyList()
        // Only children of the root are examined, so sessions defined inside an if block or a
        // class are not listed.
        return tree.root.children.filter { it.kind == "decorated_definition" }.mapNotNull { decorated ->
            val function = decorated.field("definition")?.takeIf { it.kind == "function_definition" } ?: return@mapNotNull null
            // For @nox.session(...), the function field of the call is compared; a bare
            // @nox.session has no such field, so the node's own text is compared.
            val session = decorated.children.filter { it.kind == "decorator" }
                .mapNotNull { it.firstNamed() }
                .firstOrNull { tree.text(it.field("function") ?: it) == "nox.session" } ?: return@mapNotNull null
            // `@nox.session(name="...")` renames the session.
            val name = session.field("arguments")?.children
                ?.firstOrNull { it.kind == "keyword_argument" && it.field("name")?.let(tree::text) == "name" }
                ?.field("value")?.let { string(tree, it) }
                ?: function.field("name")?.let(tree::text) ?: return@mapNotNull null
            PythonScript(name, id, file, function.startLine, "nox", listOf("-s", name), false)
        }
    }

    /** The content of a plain string literal, null for anything else. */
    private fun string(tree: SyntaxTree, node: SyntaxNode): String? =
        node.takeIf { it.kind == "string" && it.children.none { c -> c.kind == "interpolation" } }
            ?.let { it.child("string_content")?.let(tree::text) ?: "" }
}
