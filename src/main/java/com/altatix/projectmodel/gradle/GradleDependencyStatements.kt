/*
 * Parses a build script with SyntaxParser, using the Kotlin grammar for paths ending in ".kts" and
 * the Groovy grammar otherwise, and turns the statements of its top-level dependencies blocks into
 * GradleDependency values. read picks out those blocks and passes each statement to kotlin or
 * groovy. Each of those unwraps wrapper calls, then resolves one of these forms: project paths,
 * the kotlin(...) shorthand, version catalog accessors, string coordinates, or named
 * group/name/version arguments. String coordinates go to the shared coordinate helper. Most shapes
 * it cannot resolve are kept as the trimmed raw statement text, while calls in OWN and bad project
 * paths yield null and are left out.
 */
package com.altatix.projectmodel.gradle

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

object GradleDependencyStatements {
    /**
     * Calls that are unwrapped so that their argument is read instead, so platform("g:a:1") gives
     * the coordinate g:a with version 1.
     */
    private val WRAPPERS = setOf("platform", "enforcedPlatform", "testFixtures")
    /**
     * Calls whose statements yield null and so are left out of read's result.
     */
    private val OWN = setOf("files", "fileTree", "gradleApi", "localGroovy", "gradleTestKit", "gradleKotlinDsl")
    /**
     * Accessor prefix that marks a version catalog reference; a trailing ".get()" is removed
     * before the text is stored in the fifth constructor slot.
     */
    private const val CATALOG = "libs."
    /**
     * Groovy node kinds that count as a statement, both for finding dependencies blocks and for
     * the statements inside them.
     */
    private val COMMANDS = setOf("command", "end_command")

    /** The flat dependency statements of a build script's top-level `dependencies {}` blocks. */
    fun read(path: String, text: String): List<GradleDependency> {
        val kotlin = path.endsWith(".kts")
        // A parser exception gives an empty list instead of propagating.
        val tree = runCatching { SyntaxParser.parse(if (kotlin) "kotlin" else "groovy", text) }.getOrNull()
            ?: return emptyList()
        return if (kotlin) {
            // Only direct children of the root are examined, so a dependencies block nested inside
            // another block is not read.
            tree.root.children
                .filter { it.kind == "call_expression" && kotlinCallee(tree, it) == "dependencies" }
                .flatMap(::kotlinBody)
                .mapNotNull { kotlin(tree, it) }
        } else {
            tree.root.children
                .filter { it.kind in COMMANDS && groovyBlockName(tree, it) == "dependencies" }
                .flatMap(::groovyBody)
                .mapNotNull { groovy(tree, it) }
        }
    }

    // -- Kotlin DSL (`implementation("g:a:1")`) ---------

    fun kotlin(tree: SyntaxTree, statement: SyntaxNode): GradleDependency? {
        if (statement.kind != "call_expression") return null
        val head = statement.children.firstOrNull() ?: return null
        // The configuration is the string in the quoted form "implementation"("g:a:1"), and
        // otherwise the callee's text.
        val configuration = (if (head.kind == "string_literal") kotlinString(tree, head) else kotlinCallee(tree, statement)) ?: return null
        // `group = "g", name = "a", version = "1"`: a named argument holds its name, then its value.
        val named = kotlinArguments(statement).filter { it.children.size == 2 && it.children[0].kind == "simple_identifier" }
            .associate { tree.text(it.children[0]) to kotlinString(tree, it.children[1]) }
        val group = named["group"]; val name = named["name"]
        if (group != null && name != null) return GradleDependency(configuration, statement.startLine, "$group:$name", named["version"], null, null, null)
        // The value of an argument is its last child, which skips the name when the argument is
        // named.
        var current = kotlinArguments(statement).firstOrNull()?.children?.lastOrNull() ?: return null
        // Peels nested calls from the outside in, so platform(project(":core")) reaches the
        // project case.
        while (current.kind == "call_expression") {
            val argument = kotlinArguments(current).firstOrNull()?.children?.lastOrNull()
            when (kotlinCallee(tree, current)) {
                "project" -> {
                    // A project path must be a plain literal starting with ":"; anything else
                    // drops the statement.
                    val project = kotlinString(tree, argument)?.takeIf { it.startsWith(":") } ?: return null
                    return GradleDependency(configuration, statement.startLine, null, null, null, null, project)
                }
                in OWN -> return null
                "kotlin" -> {
                    val name = kotlinString(tree, argument) ?: return null
                    // kotlin("stdlib") becomes org.jetbrains.kotlin:kotlin-stdlib; no version is
                    // read, even if one is passed.
                    return GradleDependency(configuration, statement.startLine, "org.jetbrains.kotlin:kotlin-$name", null, null, null, null)
                }
                in WRAPPERS -> Unit
                else -> return GradleDependency(configuration, statement.startLine, null, null, null, tree.text(statement).trim(), null)
            }
            current = argument ?: return null
        }
        val raw = tree.text(statement).trim()
        return when (current.kind) {
            "string_literal" -> {
                // Keeps the literal text up to the first interpolation. For "g:a:$v", written is
                // "g:a:" and the plain flag is false, which gives g:a with no version.
                val written = current.children.takeWhile { it.kind == "string_content" }.joinToString("") { tree.text(it) }
                coordinate(configuration, statement.startLine, written, current.children.all { it.kind == "string_content" }, raw)
            }
            "navigation_expression" -> {
                val text = tree.text(current)
                if (text.startsWith(CATALOG)) GradleDependency(configuration, statement.startLine, null, null, text.removeSuffix(".get()"), null, null)
                else GradleDependency(configuration, statement.startLine, null, null, null, raw, null)
            }
            else -> GradleDependency(configuration, statement.startLine, null, null, null, raw, null)
        }
    }

    // -- Groovy DSL (`implementation 'g:a:1'`, `group: ..., name: ...`) -----------------------

    fun groovy(tree: SyntaxTree, command: SyntaxNode): GradleDependency? {
        val unit = command.children.firstOrNull()?.takeIf { it.kind == "unit" } ?: return null
        val configuration = groovyName(tree, unit) ?: return null
        val raw = tree.text(command).trim()
        // The parenthesised form puts its arguments under arg_block; the bare form implementation
        // 'g:a:1' leaves them as the command's remaining children.
        var arguments = unit.child("func")?.child("arg_block")?.children ?: command.children.drop(1)
        while (true) {
            val wrapped = arguments.firstOrNull()?.takeIf { it.kind == "unit" }?.child("func") ?: break
            when (wrapped.child("identifier")?.let(tree::text)) {
                "project" -> {
                    val project = groovyString(tree, wrapped.child("arg_block"))?.takeIf { it.startsWith(":") } ?: return null
                    return GradleDependency(configuration, command.startLine, null, null, null, null, project)
                }
                in OWN -> return null
                in WRAPPERS -> arguments = wrapped.child("arg_block")?.children ?: return null
                else -> return GradleDependency(configuration, command.startLine, null, null, null, raw, null)
            }
        }
        val first = arguments.firstOrNull() ?: return null
        return when {
            first.kind == "string" -> {
                // Strips the surrounding quotes and cuts at the first "$". A string node that has
                // children is treated as interpolated.
                val written = tree.text(first).trim().let { it.substring(1, it.length - 1) }.substringBefore('$')
                coordinate(configuration, command.startLine, written, first.children.isEmpty(), raw)
            }
            // A separator among the arguments marks the map form group: 'g', name: 'a'.
            arguments.any { it.kind == "arg_spliter" } -> {
                val named = arguments.withIndex().filter { it.value.kind == "unit" }
                    .mapNotNull { (index, entry) ->
                        val name = groovyName(tree, entry) ?: return@mapNotNull null
                        // Each key takes the first string after it, and the key is skipped if that
                        // string has children; with group: 'g', name: 'a' this gives {group=g,
                        // name=a}.
                        val value = arguments.drop(index + 1).firstOrNull { it.kind == "string" }?.takeIf { it.children.isEmpty() } ?: return@mapNotNull null
                        name to tree.text(value).trim().trim('\'', '"')
                    }.toMap()
                val group = named["group"]; val name = named["name"]
                if (group != null && name != null) GradleDependency(configuration, command.startLine, "$group:$name", named["version"], null, null, null)
                else GradleDependency(configuration, command.startLine, null, null, null, raw, null)
            }
            first.kind == "unit" -> {
                val text = tree.text(first).trim()
                if (text.startsWith(CATALOG)) GradleDependency(configuration, command.startLine, null, null, text.removeSuffix(".get()"), null, null)
                else GradleDependency(configuration, command.startLine, null, null, null, raw, null)
            }
            else -> GradleDependency(configuration, command.startLine, null, null, null, raw, null)
        }
    }

    /**
     * `group:name[:version]`, [written] up to any interpolation; fewer than two non-blank parts, or an interpolation
     * before the version, fall back to the raw statement.
     */
    private fun coordinate(configuration: String, line: Int, written: String, plain: Boolean, raw: String): GradleDependency {
        val parts = written.split(':')
        // An interpolated literal needs three parts because its name may continue past the cut.
        // "g:a${x}" gives written "g:a", which has only two parts and falls back to raw.
        // "g:a:${v}" gives ["g","a",""], which passes.
        if (parts.size < (if (plain) 2 else 3) || parts[0].isBlank() || parts[1].isBlank()) return GradleDependency(configuration, line, null, null, null, raw, null)
        val coordinate = parts[0] + ":" + parts[1]
        // A version is kept only when the literal has no interpolation.
        val version = parts.getOrNull(2)?.substringBefore('@')?.takeIf { plain && it.isNotBlank() }
        return GradleDependency(configuration, line, coordinate, version, null, null, null)
    }

    // -- Kotlin DSL helpers --------------------------------------------------------------------

    private fun kotlinCallee(tree: SyntaxTree, call: SyntaxNode): String? {
        // A callee counts only when the call starts with an identifier or a dotted expression;
        // other heads give null.
        val callee = call.children.firstOrNull()?.takeIf { it.kind == "simple_identifier" || it.kind == "navigation_expression" } ?: return null
        return tree.text(callee)
    }

    /**
     * The statements of a trailing lambda, as in dependencies { ... }; with no such lambda the
     * list is empty.
     */
    private fun kotlinBody(call: SyntaxNode): List<SyntaxNode> =
        call.child("call_suffix")?.child("annotated_lambda")?.child("lambda_literal")?.child("statements")?.children.orEmpty()

    private fun kotlinArguments(call: SyntaxNode): List<SyntaxNode> =
        call.child("call_suffix")?.child("value_arguments")?.children.orEmpty()

    private fun kotlinString(tree: SyntaxTree, node: SyntaxNode?): String? {
        // Takes the first string literal reached by walk beneath the node, and returns null if it
        // contains anything other than plain content.
        val literal = node?.walk()?.firstOrNull { it.kind == "string_literal" } ?: return null
        if (!literal.children.all { it.kind == "string_content" }) return null
        return literal.children.joinToString("") { tree.text(it) }
    }

    // -- Groovy DSL helpers --------------------------------------------------------------------

    private fun groovyName(tree: SyntaxTree, unit: SyntaxNode?): String? {
        if (unit == null || unit.kind != "unit") return null
        // Accepts both a bare identifier and a call's identifier, so it reads the name in
        // "implementation 'x'" as well as in "implementation('x')".
        return (unit.child("identifier") ?: unit.child("func")?.child("identifier"))?.let(tree::text)
    }

    /**
     * A Groovy block's name is taken from the first child of its block node.
     */
    private fun groovyBlockName(tree: SyntaxTree, command: SyntaxNode): String? =
        groovyName(tree, command.child("block")?.children?.firstOrNull())

    private fun groovyBody(command: SyntaxNode): List<SyntaxNode> =
        command.child("block")?.children.orEmpty().filter { it.kind in COMMANDS }

    private fun groovyString(tree: SyntaxTree, node: SyntaxNode?): String? {
        val string = node?.walk()?.firstOrNull { it.kind == "string" } ?: return null
        val text = tree.text(string).trim()
        // Any "$" anywhere in the text gives null, whatever the quote style; at least two
        // characters are required so the quotes can be removed.
        return if (text.length >= 2 && !text.contains('$')) text.substring(1, text.length - 1) else null
    }
}
