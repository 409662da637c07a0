package com.altatix.projectmodel.gradle

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/** Knows the Groovy DSL: maps a command's arguments onto a `GradleScript`. */
class GroovyScriptReader(private val tree: SyntaxTree) {

    private fun text(node: SyntaxNode) = tree.text(node)

    private fun name(unit: SyntaxNode?): String? {
        if (unit == null || unit.kind != "unit") return null
        return (unit.child("identifier")
            ?: unit.child("func")?.child("identifier"))
                ?.let { text(it) }
    }

    private fun blockName(command: SyntaxNode) =
        command.child("block")?.children?.firstOrNull()?.let(::name)

    private fun body(command: SyntaxNode) =
        command.child("block")?.children?.filter { it.kind in COMMANDS } ?: emptyList()

    /** The text of the first string in [node] without its quotes; null for a template containing `$`. */
    private fun string(node: SyntaxNode?): String? {
        val literal = node?.walk()?.firstOrNull { it.kind == "string" } ?: return null
        val raw = text(literal).trim()
        if (raw.length < 2 || '$' in raw) return null
        return raw.substring(1, raw.length - 1)
    }

    fun read(): GradleScript {
        val top = tree.root.children.filter { it.kind in COMMANDS }

        val plugins =
            top.filter { blockName(it) == "plugins" }.flatMap(::body).mapNotNull(::plugin) +
                top.mapNotNull(::applied)
        fun sub(block: String) = top.filter { blockName(it) == block }.flatMap(::body).flatMap {
            if (blockName(it) == "plugins") body(it).mapNotNull(::plugin)
            else listOfNotNull(applied(it))
        }

        val childBlocks = top.filter { blockName(it) in GradleScripts.CHILD_BLOCKS }.toSet()
        val tasks = tree.root.walk()
            .filter { it.kind in COMMANDS && it.ancestors().none { ancestor -> ancestor in childBlocks } }
            .flatMap(::registered).toList()

        val app = top.firstOrNull { blockName(it) == "application" }
        val entry = app?.walk()?.firstOrNull {
            it.kind == "identifier" && text(it) in GradleScripts.MAIN_NAMES
        }?.startLine
            ?: top.firstOrNull {
                it.child("block") == null && name(it.children.firstOrNull()) in GradleScripts.MAIN_NAMES
            }?.startLine
        val distribution = tree.root.walk().firstOrNull {
            it.kind == "identifier" && text(it) == "nativeDistributions"
        }?.startLine

        val dependencies = top.filter { blockName(it) == "dependencies" }
            .flatMap(::body).mapNotNull { GradleDependencyStatements.groovy(tree, it) }
        val childDependencies = childBlocks.flatMap(::body).filter { blockName(it) == "dependencies" }
            .flatMap(::body).mapNotNull { GradleDependencyStatements.groovy(tree, it) }

        return GradleScript(
            plugins, sub("subprojects"), sub("allprojects"), projects(),
            entry, distribution, app?.startLine, dependencies = dependencies,
            childDependencies = childDependencies,
            tasks = tasks.distinctBy { it.name },
            android = android(top.filter { blockName(it) == "android" }),
        )
    }

    /** The Android module's namespace, application id, `debug` suffix and product flavors line. */
    private fun android(blocks: List<SyntaxNode>): GradleAndroid? {
        if (blocks.isEmpty()) return null
        val all = blocks.flatMap { it.walk().toList() }

        fun assigned(node: SyntaxNode, key: String): String? =
            if (node.kind in COMMANDS && node.child("block") == null &&
                name(node.children.firstOrNull()) == key
            ) string(node.children.drop(1).firstOrNull { it.kind == "string" }) else null

        val debug = all.filter { node ->
            node.kind in COMMANDS && node.ancestors().any {
                it.kind in COMMANDS && blockName(it) == "buildTypes"
            } && when (blockName(node)) {
                "debug" -> true
                in BUILD_TYPE -> {
                    val argument = node.child("block")?.children?.firstOrNull()
                        ?.child("func")?.child("arg_block")
                    string(argument) == "debug"
                }
                else -> false
            }
        }

        return GradleAndroid(
            namespace = all.firstNotNullOfOrNull { assigned(it, "namespace") },
            applicationId = all.firstNotNullOfOrNull { assigned(it, "applicationId") },
            debugSuffix = debug.flatMap(::body)
                .firstNotNullOfOrNull { assigned(it, "applicationIdSuffix") },
            productFlavors = all.firstOrNull {
                it.kind == "identifier" && text(it) == "productFlavors"
            }?.startLine,
        )
    }

    private fun plugin(command: SyntaxNode): GradlePlugin? {
        val words = command.children
        val head = words.firstOrNull() ?: return null
        if (words.any { name(it) == "apply" } &&
            text(words.last()).trim() == "false"
        ) return null
        val call = head.child("func")
        return when (name(head)) {
            "id" -> (call?.child("arg_block") ?: words.getOrNull(1))
                ?.let(::string)?.let { GradlePlugin(it, command.startLine) }

            "alias" -> (call ?: return null).child("arg_block")
                ?.let {
                    GradlePlugin(
                        text(it).trim().removeSurrounding("(", ")").removePrefix(GradleScripts.CATALOG_PREFIX),
                        command.startLine, alias = true,
                    )
                }

            null -> null
            else -> if (words.size == 1 && call == null)
                GradlePlugin(name(head)!!, command.startLine) else null
        }
    }

    private fun applied(command: SyntaxNode): GradlePlugin? {
        val head = command.children.firstOrNull() ?: return null
        val call = head.child("func")
        if (call != null && name(head) == "apply") {
            val arguments = call.child("arg_block")?.children ?: emptyList()
            return when (name(arguments.firstOrNull())) {
                "plugin" -> arguments.firstOrNull { it.kind == "string" }
                    ?.let(::string)?.let { GradlePlugin(it, command.startLine) }
                else -> null
            }
        }
        val words = command.children.mapNotNull(::name)
        if (words.take(2) != listOf("apply", "plugin")) return null
        return command.children.firstOrNull { it.kind == "string" }
            ?.let(::string)?.let { GradlePlugin(it, command.startLine) }
    }

    /**
     * The tasks a command registers — `task name`, `task("name")` or a
     * `tasks.<register>(...)` call — with the `group` and `description`
     * set in its block. A variable argument is resolved through an
     * enclosing `each` over a literal list.
     */
    internal fun registered(command: SyntaxNode): List<RegisteredTask> {
        val block = command.child("block")
        val target = command.children.firstOrNull()?.takeIf { it.kind == "unit" }
        val names = if (target != null && target.child("func") == null && name(target) == "task") {
            listOfNotNull(name(block?.children?.firstOrNull()) ?: name(command.children.getOrNull(1)))
        } else {
            val head = block?.children?.firstOrNull()?.takeIf { it.kind == "unit" } ?: target
                ?: return emptyList()
            val call = head.child("func")
            val verb = call?.child("identifier")?.let(::text)
            val receiver = head.child("identifier")?.let(::text)
            when {
                receiver == "tasks" && verb in GradleScripts.REGISTER || receiver == null && verb == "task" -> {
                    val argument = call?.child("arg_block")?.children?.firstOrNull()
                    when (argument?.kind) {
                        "string" -> listOfNotNull(string(argument))
                        "unit" -> argument?.takeIf { it.child("func") == null }
                            ?.child("identifier")?.let { each(command, text(it)) } ?: emptyList()

                        else -> emptyList()
                    }
                }

                else -> emptyList()
            }
        }

        val settings = block?.children?.filter { it.kind in COMMANDS } ?: emptyList()
        val assigned = settings.mapNotNull { setting ->
            name(setting.children.firstOrNull())?.let {
                it to string(setting.children.drop(1).firstOrNull { part -> part.kind == "string" })
            }
        }.toMap()
        return names.map {
            RegisteredTask(it, assigned["group"], assigned["description"], command.startLine)
        }
    }

    /**
     * The names a literal list's `each` / `forEach` loop around [command]
     * yields through [variable] — the implicit `it` or a parameter declared
     * with `->`. Empty unless every element of the list is a plain string.
     */
    private fun each(command: SyntaxNode, variable: String): List<String> {
        val block = command.ancestors().firstOrNull {
            it.kind == "block" && it.children.firstOrNull()?.kind == "list"
        } ?: return emptyList()
        if (block.children.drop(1).none { text(it).trim().trimStart('.') in EACH })
            return emptyList()
        if (variable != "it" && block.walk().none {
                it.kind in COMMANDS && name(it.children.firstOrNull()) == variable &&
                    it.children.getOrNull(1)
                        ?.let { arrow -> arrow.kind == "operators" && text(arrow).trim() == "->" } == true
            }
        ) return emptyList()
        val elements = block.children.first().children.filter { it.kind != "arg_spliter" }
        val names = elements.map { element -> if (element.kind == "string") string(element) else null }
        return if (names.all { it != null }) names.filterNotNull() else emptyList()
    }

    /** Every project named by a `project(":a")` or `projects.a` dependency outside `buildscript`. */
    private fun projects(): List<GradleProjectDep> =
        tree.root.walk()
            .filter { it.kind in COMMANDS && blockName(it) == "dependencies" }
            .filter { dependencies ->
                dependencies.ancestors().none { it.kind in COMMANDS && blockName(it) == "buildscript" }
            }
            .flatMap { dependencies ->
                val tests = dependencies.ancestors().any {
                    it.kind in COMMANDS && blockName(it)?.contains("test", ignoreCase = true) == true
                }
                body(dependencies).asSequence().flatMap { projectDeps(it, tests) }
            }.toList()

    /**
     * The projects a dependency command addresses under the configuration
     * that starts it — by path (`project(":a")`) or by accessor
     * (`projects.a`). Each keeps the command's whole text.
     */
    private fun projectDeps(command: SyntaxNode, test: Boolean): List<GradleProjectDep> {
        val configuration = name(command.children.firstOrNull()) ?: return emptyList()
        val declared = text(command).trim()
        return command.walk().mapNotNull { call ->
            when {
                call.kind=="func" && call.child("identifier")?.let(::text)=="project" ->
                    GradleProjectDep(
                        configuration, call.startLine, declared,
                    call.child("arg_block")?.let(::string)?.takeIf{ it.startsWith(":") },
                        test = test,
                    )
                call.kind == "unit" && call.parent?.kind != "unit" &&
                    text(call).trim().startsWith(GradleScripts.PROJECTS) ->
                    GradleProjectDep(
                        configuration, call.startLine, declared, accessor = text(call).trim(),
                        test = test,
                    )

                else -> null
            }
        }.toList()
    }

    private companion object {
        val COMMANDS = setOf("command", "end_command")
        val BUILD_TYPE = setOf("getByName", "named", "maybeCreate")
        val EACH = setOf("each", "forEach")
    }
}
