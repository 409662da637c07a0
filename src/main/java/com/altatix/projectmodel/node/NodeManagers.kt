/*
 * Resolves a folder's Node package manager through a chain that tries the declared manager, then
 * the nearest lockfile, then falls back to npm. `manager` unwraps just the chosen value.
 * `installDir` reuses the lockfile resolver to find the folder that holds the nearest lockfile.
 */
package com.altatix.projectmodel.node

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.Resolution
import com.altatix.projectmodel.ResolverChain

/**
 * Which package manager a folder runs, expressed as a resolver chain.
 */
public object NodeManagers {
    /**
     * Built once and shared by all calls; unlike `NodeEcosystem.derive`, this chain reads the
     * declaration through `DeclaredNodeManager` rather than a stored fact.
     */
    private val chain =
        ResolverChain(
            sources = listOf(DeclaredNodeManager(), NearestNodeLockfile()),
            fallback =
                Decided(
                    value = "npm",
                    evidence = Evidence(null, null, "no packageManager and no lockfile: npm, Node's own"),
                ),
        )

    public fun resolve(
        dir: String,
        files: FolderView,
    ): Resolution<String> = chain.resolve(dir, files)

    public fun manager(
        dir: String,
        files: FolderView,
    ): String = resolve(dir, files).value

    /**
     * The folder holding the nearest lockfile, or [dir] when there is none.
     */
    public fun installDir(
        dir: String,
        files: FolderView,
    ): String = NearestNodeLockfile().candidates(dir, files).firstOrNull()?.evidence?.file?.let(ProjectFiles::parent) ?: dir
}
