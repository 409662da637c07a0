package com.altatix.projectmodel.gradle

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * Limited reading of a `settings.gradle` / `settings.gradle.kts` script: the root project name and the
 * **declarative** `include(":a", ":b")` and `includeBuild("path")` forms with literal string arguments
 * anywhere in the body. Anything built by code (string concatenation, variables) is undecidable:
 * `includesByCode` is set and [includes] answers optimistically.
 */
data class GradleSettings(
    val rootProjectName: String? = null,
    val includes: List<String> = emptyList(),
    /** True when some `include(...)` call has no arguments or an argument that is not a literal. */
    val includesByCode: Boolean = false,
    /** Literal `includeBuild("path")` targets (directories of included builds). */
    val includedBuilds: List<String> = emptyList(),
    val plugins: List<GradlePlugin> = emptyList(),
    val parsed: Boolean = true,
) {

    /**
     * Whether [path] is declared by this settings script. Optimistic by design: when [includesByCode]
     * hides some inclusions, an owner that is not in the literal list may still be included.
     */
    fun includes(path: String): Boolean =
        includesByCode || includes.isEmpty() || path in includes || includes.any { it.startsWith("$path:") }

    companion object {

        fun parse(path: String, text: String): GradleSettings {
            val tree = runCatching { SyntaxParser.parse(GradleScripts.grammar(path), text) }
                .getOrElse { return GradleSettings(parsed = false) }
            val plugins = GradleScripts.read(tree, path.endsWith(".kts")).plugins
            return if (path.endsWith(".kts")) kotlin(tree, plugins) else groovy(tree, plugins)
        }

        private fun kotlin(tree: SyntaxTree, plugins: List<GradlePlugin>): GradleSettings {
            // The whole tree is walked, so include calls nested inside blocks are found too.
            val calls = tree.root.walk().filter { it.kind == "call_expression" }.toList()
            val includeArguments = calls
                .filter { kotlinCallee(tree, it) == "include" }
                .map { kotlinStrings(tree, it) }
            val rootName = tree.root.walk()
                .firstOrNull { it.kind == "assignment" &&
                    it.child("directly_assignable_expression")
                        ?.let { lhs -> tree.text(lhs) }?.filterNot { c -> c.isWhitespace() } == "rootProject.name" }
                ?.child("string_literal")
                ?.takeIf { literal -> literal.children.all { it.kind == "string_content" } }
                ?.children?.joinToString("") { tree.text(it) }
            return GradleSettings(
                rootProjectName = rootName,
                includes = includeArguments.flatten().filterNotNull().map { it.trim(':') }.filter { it.isNotEmpty() }.distinct(),
                includesByCode = includeArguments.any { it.isEmpty() || null in it },
                includedBuilds = calls.filter { kotlinCallee(tree, it) == "includeBuild" }
                    .flatMap { kotlinStrings(tree, it) }.filterNotNull(),
                plugins = plugins,
            )
        }

        private fun groovy(tree: SyntaxTree, plugins: List<GradlePlugin>): GradleSettings {
            val commands = tree.root.walk().filter { it.kind == "command" || it.kind == "end_command" }.toList()
            val includeArguments = commands
                .filter { groovyName(tree, it.children.firstOrNull()) == "include" }
                .map { groovyArguments(tree, it) }
            val rootName = commands.firstOrNull { command ->
                command.children.firstOrNull()?.let { tree.text(it) }?.filterNot { c -> c.isWhitespace() } ==
                    "rootProject.name"
            }?.children?.firstOrNull { it.kind == "string" }?.let { groovyString(tree, it) }
            return GradleSettings(
                rootProjectName = rootName,
                includes = includeArguments.flatten().filterNotNull().map { it.trim(':') }.filter { it.isNotEmpty() }.distinct(),
                includesByCode = includeArguments.any { it.isEmpty() || null in it },
                includedBuilds = commands.filter { groovyName(tree, it.children.firstOrNull()) == "includeBuild" }
                    .flatMap { groovyArguments(tree, it) }.filterNotNull(),
                plugins = plugins,
            )
        }

        private fun kotlinCallee(tree: SyntaxTree, call: SyntaxNode): String? =
            call.children.firstOrNull()?.takeIf { it.kind == "simple_identifier" }?.let { tree.text(it) }

        /** The literal string arguments of a Kotlin call; `null` entries are arguments built by code. */
        private fun kotlinStrings(tree: SyntaxTree, call: SyntaxNode): List<String?> {
            val arguments = call.child("call_suffix")?.child("value_arguments")
                ?.children.orEmpty().filter { it.kind == "value_argument" && !it.isComment() }
            return arguments.map { argument ->
                argument.children.singleOrNull()
                    ?.takeIf { c -> c.kind == "string_literal" && c.children.all { it.kind == "string_content" } }
                    ?.children?.joinToString("") { tree.text(it) }
            }
        }

        private fun groovyName(tree: SyntaxTree, unit: SyntaxNode?): String? {
            if (unit == null || unit.kind != "unit") return null
            // The name sits directly under the unit in the bare form, and under func in the
            // parenthesised form.
            val identifier = unit.child("identifier") ?: unit.child("func")?.child("identifier")
            return identifier?.let { tree.text(it) }
        }

        /** The content of a groovy string node, or null when it interpolates or is not a plain string. */
        private fun groovyString(tree: SyntaxTree, node: SyntaxNode): String? {
            val text = tree.text(node).trim()
            return when {
                // The first and last characters are taken as quotes; any '$' in the text yields
                // null, whatever the quote style.
                node.kind == "string" && text.length >= 2 && '$' !in text -> text.substring(1, text.length - 1)
                else -> null
            }
        }

        /** The string arguments of a groovy `include 'a', 'b'` / `include('a')` command. */
        private fun groovyArguments(tree: SyntaxTree, command: SyntaxNode): List<String?> {
            val func = command.children.firstOrNull()?.child("func")
            // A parenthesised call keeps its arguments in func's arg_block; the bare command form
            // has them as the command's remaining children.
            val direct = func?.child("arg_block")?.children ?: command.children.drop(1)
            return direct.filter { child ->
                !child.isComment() && child.kind != "arg_spliter" &&
                    tree.text(child).trim() !in setOf("(", ")", ",")
            }.map { groovyString(tree, it) }
        }
    }
}
