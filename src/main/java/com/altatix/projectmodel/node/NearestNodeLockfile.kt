package com.altatix.projectmodel.node

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.Resolver

/** The manager named by the lockfiles in the nearest directory, from the given one upwards, that holds any. */
class NearestNodeLockfile : Resolver<String> {
    override fun candidates(dir: String, files: FolderView): List<Decided<String>> {
        // The search stops at the first directory holding any lockfile, so ones farther up are
        // never consulted.
        for (at in files.upwards(dir)) {
            // More than one lockfile here gives more than one candidate.
            val here = NodeLockfiles.ALL
                .filter { (file, _) -> files.exists(ProjectFiles.join(at, file)) }

            if (here.isNotEmpty()) {
                // Order follows NodeLockfiles.ALL, and a lockfile's presence alone has no line to
                // cite.
                return here.map { (file, manager) ->
                    Decided(manager, Evidence(ProjectFiles.join(at, file), null, "$file is $manager's lockfile"))
                }
            }
        }

        return emptyList()
    }
}
