/*
 * Reads the workspace name from the first explicit `Workspace(…)` call, giving null when that call
 * is absent or its name isn't a string.
 */
package com.altatix.projectmodel.swift

/** A `Workspace.swift` manifest. */
data class TuistWorkspace(val name: String) {
    companion object {
        fun read(text: String): TuistWorkspace? {
            val call =
                SwiftCall
                    .all(SwiftCall.parse(text))
                    .firstOrNull { !it.implicit && it.callee == "Workspace" }
            return call?.string("name")?.let(::TuistWorkspace)
        }
    }
}
