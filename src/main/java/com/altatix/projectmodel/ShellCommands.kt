package com.altatix.projectmodel

import com.altatix.projectmodel.nativebuild.MakeProject
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Reads shell commands out of a project's scripts: `.sh` files, Makefile recipes, Dockerfile `RUN`
 * lines and the `run:` steps of GitHub workflows. Each command comes back as its own words.
 */
object ShellCommands {
    /** Node kinds that make a command's effective values depend on something outside the line. */
    private val SUBSTITUTIONS = setOf(
        "expansion", "simple_expansion", "command_substitution", "process_substitution", "arithmetic_expansion",
    )

    /** Characters a shell accepts in a bare word without quoting it. */
    private const val UNQUOTED: String = "_./:=@+,%-"

    private val YAML: YAMLMapper = YAMLMapper()

    /**
     * One line's command, by its real argv structure — quoted and unquoted reach us the same way.
     * null when the line isn't a single plain command.
     */
    fun single(text: String): List<ShellWord>? {
        // A parser exception is treated like an unparseable line and gives null, never a throw.
        val tree = runCatching { SyntaxParser.parse("bash", text) }.getOrNull() ?: return null
        if (tree.hasError) return null
        // Comments sit beside the command at the root, so a trailing `# note` must not make the
        // line count as two.
        val commands = tree.root.children.filterNot { it.isComment() }
        val command = commands.singleOrNull()?.takeIf { it.kind == "command" } ?: return null
        // Anything besides the name and its arguments (redirections, assignments) disqualifies the line.
        if (command.children.any { it.field != "name" && it.field != "argument" }) return null
        // The command node must span the whole trimmed line, so text outside it, such as a
        // trailing `;` or `&`, rejects the line.
        if (tree.text(command).trim() != text.trim()) return null
        val name = command.field("name") ?: return null
        // A command_name node wraps the actual word, and unwrapping it lets the head be classified
        // like any argument.
        val head = if (name.kind != "command_name") name else name.firstNamed() ?: return null
        return (listOf(head) + command.fields("argument")).map { shellWord(tree, it) }
    }

    fun of(text: String): List<List<String>> {
        // Unlike single, a tree with errors is still walked, and every nested command node yields
        // its own argv.
        val tree = runCatching { SyntaxParser.parse("bash", text) }.getOrNull() ?: return emptyList()
        return tree.root.walk().filter { it.kind == "command" }.mapNotNull { ofCommand(tree, it) }.toList()
    }

    /** Every command in one build file; empty when the file isn't a kind that runs anything. */
    fun inFile(path: String, files: ProjectFiles): List<List<String>> {
        val name = path.substringAfterLast('/')
        val text = files.read(path) ?: return emptyList()
        return when {
            name.endsWith(".sh") -> of(text)
            name in MakeProject.manifests -> MakeProject.targets(path, files)
                .flatMap { target -> target.recipe.flatMap { line -> of(line.removePrefix("@")) } }
            name.startsWith("Dockerfile") -> dockerfile(text).flatMap { of(it) }
            path.startsWith(".github/workflows/") && (name.endsWith(".yml") || name.endsWith(".yaml")) ->
                workflowRuns(text).flatMap { of(it) }
            else -> emptyList()
        }
    }

    /** argv without redirections: `name args…`. */
    private fun ofCommand(tree: SyntaxTree, command: SyntaxNode): List<String>? {
        val name = command.field("name") ?: return null
        return listOf(word(tree, name)) + command.fields("argument").map { word(tree, it) }
    }

    /** A shell line from every `RUN` that uses one — not the exec (`["..."]`) form, which has no shell. */
    private fun dockerfile(text: String): List<String> {
        val tree = runCatching { SyntaxParser.parse("dockerfile", text) }.getOrNull() ?: return emptyList()
        return tree.root.walk()
            .filter { it.kind == "run_instruction" }
            .mapNotNull { it.child("shell_command")?.let { shell -> tree.text(shell) } }
            .toList()
    }

    /** The string values of every `run:` key anywhere in a GitHub workflow. */
    private fun workflowRuns(text: String): List<String> {
        val root = runCatching { YAML.readTree(text) }.getOrNull() ?: return emptyList()
        val runs = ArrayList<String>()
        fun visit(node: JsonNode) {
            when {
                node.isObject -> for ((key, value) in node.properties()) {
                    // A `run` whose value isn't a string is searched further, and scalars
                    // elsewhere are ignored.
                    if (key == "run" && value.isString) runs.add(value.asString()) else visit(value)
                }
                node.isArray -> node.values().forEach(::visit)
            }
        }
        visit(root)
        return runs
    }

    /** The word's value as the shell reads it: quotes stripped, anything dynamic left whole. */
    private fun word(tree: SyntaxTree, node: SyntaxNode): String {
        val text = tree.text(node).trim()
        return when {
            node.kind == "raw_string" -> text.removeSurrounding("'")
            // Strings holding an expansion keep their quotes, so the dynamic value is returned
            // whole.
            node.kind == "string" && node.children.none { it.kind == "expansion" || it.kind == "simple_expansion" || it.kind == "command_substitution" } ->
                text.removeSurrounding("\"")
            else -> text
        }
    }

    /**
     * One shell word reduced to what the filter needs: its source text, its literal value when
     * the value is fixed on this line, and whether it contains a substitution.
     */
    private fun shellWord(tree: SyntaxTree, node: SyntaxNode): ShellWord {
        val text = tree.text(node)
        val substitutes = node.walk().any { it.kind in SUBSTITUTIONS }
        val literal = when {
            substitutes -> null
            node.kind == "raw_string" -> text.removeSurrounding("'")
            // A backslash escape would change the value, so such strings get no literal: "a\"b"
            // yields null.
            node.kind == "string" -> text.removeSurrounding("\"").takeIf { '\\' !in it }
            node.kind == "word" || node.kind == "number" ->
                text.takeIf { it.isNotEmpty() && it.all { c -> c.isLetterOrDigit() || c in UNQUOTED } }
            else -> null
        }
        return ShellWord(text, literal, substitutes)
    }

}
