/*
 * Parses the manifest into a call tree and flattens it into one list of calls, from which the
 * project name, the targets and the debug configuration names are all drawn. The whole read
 * returns null only when no explicit `Project(…)` call carries a string name. A target without a
 * string name or a product member is dropped on its own.
 */
package com.altatix.projectmodel.swift

/** The facts Tuist's Swift manifests carry, read from `Project.swift` without running the DSL. */
data class TuistProject(
    val name: String,
    val targets: List<TuistTarget>,
    val debugConfigurations: List<String>,
) {
    companion object {
        fun read(text: String): TuistProject? {
            val tree = SwiftCall.parse(text)
            // Turned into a list once, because the three searches below each walk it.
            val calls = SwiftCall.all(tree).toList()

            val project = calls.firstOrNull { !it.implicit && it.callee == "Project" }
            val name = project?.string("name") ?: return null

            val targets =
                calls
                    .filter(::isTarget)
                    .mapNotNull { call ->
                        TuistTarget(
                            name = call.string("name") ?: return@mapNotNull null,
                            product = call.member("product") ?: return@mapNotNull null,
                            destinations = call.members("destinations") + call.members("platform"),
                            minimumIos = minimumIos(call),
                            line = call.line,
                        )
                    }

            // Accepts `.debug(name: "X")` and `.debug(name: .configuration("X"))`; any other form
            // of name is skipped.
            val debug =
                calls
                    .filter { it.implicit && it.callee == "debug" }
                    .mapNotNull { call -> call.string("name") ?: call.call("name")?.let { if (it.callee == "configuration") it.firstString() else null } }

            return TuistProject(name, targets, debug)
        }

        // `.target(name:, …)`, a `.target(…)` reached through a navigation expression,
        // and `Target(name:, …)` all define a target.
        private fun isTarget(call: SwiftCall): Boolean {
            // A bare `target(…)` with neither a leading dot nor a navigation expression before it
            // is not counted.
            if (call.callee == "target" && (call.implicit || call.node.children.firstOrNull()?.kind == "navigation_expression")) return true
            if (call.callee == "Target" && !call.implicit) return true
            return false
        }

        // A target states its minimum platform through `deploymentTargets` (or `deploymentTarget`),
        // written as `.iOS("19.0")` or `.multiplatform(iOS: "19.0", …)`.
        private fun minimumIos(target: SwiftCall): String? {
            // When both labels are present, `deploymentTargets` wins.
            val deployment = target.call("deploymentTargets") ?: target.call("deploymentTarget") ?: return null
            // For example, `.iOS(targetVersion: "17.0")` has no positional string and falls back
            // to the labelled one; other platforms give null.
            return when (deployment.callee) {
                "iOS" -> deployment.firstString() ?: deployment.string("targetVersion")
                "multiplatform" -> deployment.string("iOS")
                else -> null
            }
        }
    }
}
