/*
 * Reads a parsed Kotlin Gradle build script and collects its plugins, registered tasks, project
 * and external dependencies, application and Compose markers, and Android settings into one
 * GradleScript. read() drives the work. It picks calls by their callee text and descends into
 * their trailing-lambda statements through body(), and the small helpers resolve callee names,
 * argument lists and plain string literals. registered() is internal because read() passes this
 * reader to KotlinRegisteredTasks, which calls back into it for each walked node. Positions are
 * reported as start lines of syntax nodes.
 */
package com.altatix.projectmodel.gradle

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

internal class KotlinScriptReader(private val tree: SyntaxTree) {

    private fun text(node: SyntaxNode): String = tree.text(node)

    /**
     * Returns the full source text of the call's head, but only when the head is a bare identifier
     * or a dotted chain. So tasks.register(...) yields "tasks.register", and a call whose head is
     * another call yields null.
     */
    private fun callee(call: SyntaxNode): String? {
        val head = call.children.firstOrNull() ?: return null
        return when (head.kind) {
            "simple_identifier" -> text(head)
            "navigation_expression" -> text(head)
            else -> null
        }
    }

    /**
     * Only the immediate parent call is checked, so the fallback reaches exactly one level out. A
     * call with no lambda gives an empty list.
     */
    private fun body(call: SyntaxNode): List<SyntaxNode> =
        // The kotlin grammar may hold a trailing lambda in a call around the one with the arguments.
        (call.child("call_suffix")?.child("annotated_lambda") ?: call.parent?.takeIf { it.kind == "call_expression" }
            ?.child("call_suffix")?.child("annotated_lambda"))?.child("lambda_literal")
            ?.child("statements")?.children ?: emptyList()

    /**
     * Empty when the call has no parenthesized argument list, for example a call written only with
     * a trailing lambda.
     */
    private fun arguments(call: SyntaxNode): List<SyntaxNode> =
        call.child("call_suffix")?.child("value_arguments")?.children ?: emptyList()

    /**
     * Takes the first string literal anywhere under the node. Any literal whose parts are not all
     * plain content, such as one with a template, yields null rather than partial text.
     */
    private fun string(node: SyntaxNode?): String? {
        val literal = node?.walk()?.firstOrNull { it.kind == "string_literal" } ?: return null
        return if (literal.children.all { it.kind == "string_content" }) {
            literal.children.joinToString("") { text(it) }
        } else null
    }

    /**
     * Only direct children of the root count as top-level blocks here. Task, project-dependency
     * and Compose searches walk the whole tree instead.
     */
    fun read(): GradleScript {
        val top = tree.root.children.filter { it.kind == "call_expression" }

        // Combines entries of plugins {} blocks with top-level apply(plugin = "...") calls.
        val plugins = top.filter { callee(it) == "plugins" }.flatMap { body(it) }
            .mapNotNull { plugin(it) } + top.mapNotNull { applied(it) }
        // Inside subprojects or allprojects, both a nested plugins {} block and a direct apply
        // call are accepted.
        fun children(block: String): List<GradlePlugin> =
            top.filter { callee(it) == block }.flatMap { body(it) }.flatMap { s ->
                if (s.kind == "call_expression" && callee(s) == "plugins") body(s).mapNotNull { plugin(it) }
                else listOfNotNull(applied(s))
            }
        val subprojectPlugins = children("subprojects")
        val allprojectsPlugins = children("allprojects")
        // This set is compared by node identity. It excludes tasks under these blocks and also
        // supplies the child dependencies below.
        val nestedBlocks = top.filter { callee(it) in GradleScripts.CHILD_BLOCKS }.toSet()
        // Tasks declared inside shared child blocks are not registered on this project itself
        val tasks = tree.root.walk()
            .filter { node -> node.ancestors().none { it in nestedBlocks } }
            .flatMap(KotlinRegisteredTasks(this))
            .toList()
        // The main-class line is the first identifier in MAIN_NAMES inside application {}. Failing
        // that, it is a top-level assignment to such a name. Otherwise it is null.
        val application = top.firstOrNull { callee(it) == "application" }
        val mainClass = application?.walk()?.firstOrNull { it.kind == "simple_identifier" && text(it) in GradleScripts.MAIN_NAMES }?.startLine
            ?: tree.root.children.firstOrNull { it.kind == "assignment" && it.children.firstOrNull()?.let(::text) in GradleScripts.MAIN_NAMES }?.startLine
        // A compose.desktop call marks Compose. Failing that, any nativeDistributions identifier
        // anywhere in the script does.
        val compose = tree.root.walk().firstOrNull { it.kind == "call_expression" && callee(it) == "compose.desktop" }?.startLine
            ?: tree.root.walk().firstOrNull { it.kind == "simple_identifier" && text(it) == "nativeDistributions" }?.startLine

        // GradleDependencyStatements.kotlin returns null for statements it does not turn into a
        // dependency, and those are dropped.
        val dependencies = top.filter { callee(it) == "dependencies" }
            .flatMap { body(it) }
            .mapNotNull { GradleDependencyStatements.kotlin(tree, it) }
        // Only dependencies blocks written directly among a child block's statements are read, not
        // ones nested deeper.
        val childDependencies = nestedBlocks
            .flatMap { body(it) }
            .filter { it.kind == "call_expression" && callee(it) == "dependencies" }
            .flatMap { body(it) }
            .mapNotNull { GradleDependencyStatements.kotlin(tree, it) }

        // distinctBy keeps the first task of each name. Every top-level android block is passed
        // together.
        return GradleScript(plugins, subprojectPlugins, allprojectsPlugins, projects(), mainClass, compose, application?.startLine, dependencies = dependencies, childDependencies = childDependencies, tasks = tasks.distinctBy { it.name }, android = android(top.filter { callee(it) == "android" }))
    }

    private fun android(blocks: List<SyntaxNode>): GradleAndroid? {
        if (blocks.isEmpty()) return null
        // All nodes of all android blocks are flattened in order, so the first match across blocks
        // wins.
        val nodes = blocks.flatMap { it.walk().asSequence() }
        // Matches an assignment by exact target text. A non-literal value gives null, so the
        // search moves on to the next match.
        fun assigned(node: SyntaxNode, name: String): String? {
            if (node.kind != "assignment") return null
            val target = node.child("directly_assignable_expression")?.let(::text)?.trim()
            return if (target == name) string(node.children.lastOrNull()) else null
        }
        // Keeps calls inside a buildTypes call that either end in debug or select a build type
        // named "debug". For example, buildTypes { getByName("debug") { applicationIdSuffix =
        // ".debug" } } gives debugSuffix ".debug". substringAfterLast lets buildTypes.getByName
        // match too.
        val debug = nodes.filter { node ->
            val called = if (node.kind == "call_expression") callee(node) else null
            called != null && (node.ancestors() + node).any {
                it.kind == "call_expression" && callee(it)?.let { name -> name == "buildTypes" || name.startsWith("buildTypes.") } == true
            } && (called.substringAfterLast('.') == "debug" || called.substringAfterLast('.') in BUILD_TYPE && string(arguments(node).firstOrNull()) == "debug")
        }
        // productFlavors records only the line where that identifier first appears, not its
        // contents.
        return GradleAndroid(
            namespace = nodes.firstNotNullOfOrNull { assigned(it, "namespace") },
            applicationId = nodes.firstNotNullOfOrNull { assigned(it, "applicationId") },
            debugSuffix = debug.flatMap { body(it).asSequence() }.firstNotNullOfOrNull { assigned(it, "applicationIdSuffix") },
            productFlavors = nodes.firstOrNull { it.kind == "simple_identifier" && text(it) == "productFlavors" }?.startLine,
        )
    }

    /**
     * Unwraps infix forms such as id("x") version "1.0" apply false, down to the leftmost operand.
     * At any level, children containing "apply" and ending in "false" drop the plugin.
     */
    private fun plugin(statement: SyntaxNode): GradlePlugin? {
        var head = statement
        while (head.kind == "infix_expression") {
            val words = head.children.map(::text)
            if (words.contains("apply") && words.last() == "false") return null
            head = head.children.firstOrNull() ?: return null
        }
        // A bare identifier such as java, or a backticked one, becomes an id. kotlin("jvm")
        // becomes org.jetbrains.kotlin.jvm. alias(...) keeps the catalog text without its prefix
        // and is flagged as an alias.
        return when (head.kind) {
            "simple_identifier" -> GradlePlugin(text(head).trim('`'), statement.startLine)
            "call_expression" -> {
                val argument = arguments(head).firstOrNull()
                when (callee(head)) {
                    "kotlin" -> string(argument)?.let { GradlePlugin("org.jetbrains.kotlin.$it", statement.startLine) }
                    "id" -> string(argument)?.let { GradlePlugin(it, statement.startLine) }
                    "alias" -> argument?.let { GradlePlugin(text(it).trim().removePrefix(GradleScripts.CATALOG_PREFIX), statement.startLine, alias = true) }
                    else -> null
                }
            }
            else -> null
        }
    }

    /**
     * Only the apply(plugin = "...") form counts. A non-literal plugin value yields null.
     */
    private fun applied(statement: SyntaxNode): GradlePlugin? {
        if (statement.kind != "call_expression" || callee(statement) != "apply") return null
        val argument = arguments(statement).firstOrNull { value ->
            value.children.any { it.kind == "simple_identifier" && text(it) == "plugin" }
        } ?: return null
        return string(argument)?.let { GradlePlugin(it, statement.startLine) }
    }

    /**
     * Handles two forms: a delegated property such as val build by tasks.registering { }, which
     * takes the variable as its name, and task(...) or tasks.<REGISTER>(...) calls.
     */
    internal fun registered(node: SyntaxNode): List<RegisteredTask> {
        if (node.kind == "property_declaration") {
            val call = node.child("property_delegate")?.child("call_expression") ?: return emptyList()
            if (callee(call) !in setOf("tasks.registering", "tasks.creating")) return emptyList()
            val name = node.child("variable_declaration")?.child("simple_identifier")?.let(::text) ?: return emptyList()
            return listOf(task(name, body(call), node.startLine))
        }
        if (node.kind != "call_expression") return emptyList()
        val called = callee(node) ?: return emptyList()
        if (called != "task" && (called.substringBefore('.') != "tasks" || called.substringAfter('.') !in GradleScripts.REGISTER)) return emptyList()
        val first = arguments(node).firstOrNull() ?: return emptyList()
        // A literal first argument gives one name. A lone identifier is resolved through each(),
        // so listOf("a", "b").forEach { tasks.register(it) } yields tasks a and b.
        val names = string(first)?.let { listOf(it) } ?: run {
            val item = first.children.singleOrNull()?.takeIf { it.kind == "simple_identifier" }
            item?.let { each(it, text(it)) } ?: emptyList()
        }
        // Every resolved name shares the same body values and start line.
        return names.map { task(it, body(node), node.startLine) }
    }

    /**
     * Finds the nearest lambda that declares the variable as a parameter. A lambda with no
     * parameter list matches only when the variable is "it".
     */
    private fun each(use: SyntaxNode, variable: String): List<String> {
        val lambda = use.ancestors().firstOrNull { ancestor ->
            ancestor.kind == "lambda_literal" && ancestor.child("lambda_parameters")?.children
                ?.filter { it.kind == "variable_declaration" }
                ?.any { it.child("simple_identifier")?.let(::text) == variable }
                .let { if (it == null) variable == "it" else it }
        } ?: return emptyList()
        // The lambda must be the trailing lambda of a call whose head is a dotted chain.
        val navigation = lambda.parent?.takeIf { it.kind == "annotated_lambda" }
            ?.parent?.takeIf { it.kind == "call_suffix" }
            ?.parent?.children?.firstOrNull()?.takeIf { it.kind == "navigation_expression" } ?: return emptyList()
        val each = navigation.child("navigation_suffix")?.child("simple_identifier")?.let(::text)
        if (each !in EACH) return emptyList()
        // The receiver must be a collection-builder call listed in LISTS.
        val values = navigation.children.firstOrNull()?.takeIf { it.kind == "call_expression" && callee(it) in LISTS } ?: return emptyList()
        // All arguments must be plain literals, or the result is empty, so a partial list is never
        // returned.
        return arguments(values).filter { it.kind == "value_argument" }.map { string(it) }.let { names -> if (names.all { it != null }) names.filterNotNull() else emptyList() }
    }

    /**
     * Reads only assignments written directly in the body. With associate, a later assignment to
     * the same target overrides an earlier one.
     */
    private fun task(name: String, body: List<SyntaxNode>, line: Int): RegisteredTask {
        val values = body.filter { it.kind == "assignment" }
            .associate { (it.child("directly_assignable_expression")?.let(::text).orEmpty()) to string(it.children.lastOrNull()) }
        return RegisteredTask(name, values["group"], values["description"], line)
    }

    /**
     * Collects the callee names of enclosing calls and the first identifier of enclosing property
     * declarations. These are used to skip buildscript blocks and to detect test scopes.
     */
    private fun around(node: SyntaxNode): List<String> = node.ancestors().mapNotNull { value ->
        when (value.kind) {
            "call_expression" -> callee(value)
            "property_declaration" -> value.walk().firstOrNull { it.kind == "simple_identifier" }?.let(::text)
            else -> null
        }
    }.toList()

    /**
     * Accepts any dependencies block, including a receiver.dependencies form. A block counts as
     * test when any enclosing name or its own callee contains "test" in any case;
     * jvmTest.dependencies { } is one example.
     */
    private fun projects(): List<GradleProjectDep> = tree.root.walk()
        .filter { node -> node.kind == "call_expression" && callee(node)?.let { it == "dependencies" || it.endsWith(".dependencies") } == true }
        .filter { block -> "buildscript" !in around(block) }
        .flatMap { block ->
            val test = (around(block) + listOfNotNull(callee(block))).any { it.contains("test", ignoreCase = true) }
            body(block).asSequence().filter { it.kind == "call_expression" }.flatMap { statement -> projectDeps(statement, test).asSequence() }
        }.toList()

    private fun projectDeps(statement: SyntaxNode, test: Boolean): List<GradleProjectDep> {
        // The configuration comes from a leading string literal, as in
        // "implementation"(project(":a")), or else from the callee.
        val configuration = (if (statement.children.firstOrNull()?.kind == "string_literal") string(statement.children.firstOrNull()) else callee(statement)) ?: return emptyList()
        val declaration = text(statement).trim()
        return arguments(statement).flatMap { argument ->
            argument.walk().mapNotNull { node ->
                when {
                    // The path is kept only when it is a literal starting with ':'. Otherwise the
                    // dependency is recorded with a null path.
                    node.kind == "call_expression" && callee(node) == "project" ->
                        GradleProjectDep(configuration, node.startLine, declaration, string(arguments(node).firstOrNull())?.takeIf { it.startsWith(":") }, test = test)
                    // The parent check counts only the outermost accessor chain. Whitespace is
                    // removed from its text.
                    node.kind == "navigation_expression" && node.parent?.kind != "navigation_expression" && text(node).startsWith(GradleScripts.PROJECTS) ->
                        GradleProjectDep(configuration, node.startLine, declaration, accessor = text(node).filterNot(Char::isWhitespace), test = test)
                    else -> null
                }
            }.toList()
        }
    }

    private companion object {
        // Calls that select a build type by name
        val BUILD_TYPE = setOf("getByName", "named", "maybeCreate")

        // Iteration calls whose lambda parameter can name registered tasks
        val EACH = setOf("forEach", "onEach")

        // Collection builders whose literal elements are read as task names
        val LISTS = setOf("listOf", "setOf", "arrayOf", "mutableListOf", "sequenceOf")
    }
}
