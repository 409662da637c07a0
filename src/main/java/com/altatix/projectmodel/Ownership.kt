package com.altatix.projectmodel

import java.util.ArrayList
import java.util.HashMap

/**
 * Works out which workspace manifest owns each project manifest.
 *
 * Walking up from a project's folder, the nearest manifest of the same ecosystem that
 * either is the project's own manifest or whose declared glob covers the project owns it.
 * Farther workspaces that claim it too are reported as conflicts.
 */
class Ownership(private val globs: Globs = Globs()) {

    /**
     * Each project manifest goes to its nearest claiming workspace of the same ecosystem; one that
     * no workspace claims gets no owner and no conflict.
     */
    fun of(reads: List<ManifestRead>): Owned {
        // Claiming manifests grouped by folder, so each folder on the walk up is a single map
        // lookup.
        val declared = reads
            .filter { it.claim != null }
            .groupBy { it.dir }
        val owners = HashMap<String, String>()
        val conflicts = ArrayList<Unowned>()

        for (read in reads.filter { it.project }) {
            // Walks from the project's folder up to the root "", nearest first; "" is included and
            // ends the walk.
            val claiming = generateSequence(read.dir) { dir ->
                when {
                    dir.isEmpty() -> null
                    else -> ProjectFiles.parent(dir)
                }
            }
                .flatMap { dir -> declared[dir].orEmpty().asSequence() }
                .filter { ws ->
                    ws.ecosystem == read.ecosystem && (
                        ws.manifest == read.manifest ||
                            globs.owns(ws.claim!!, relative(read.dir, ws.dir))
                        )
                }
                .toList()

            val owner = claiming.firstOrNull() ?: continue
            owners[read.manifest] = owner.manifest

            // A manifest that is its own workspace gets no conflict reports.
            if (owner.manifest == read.manifest) continue
            // Only claimants in farther folders are reported; others in the owner's own folder are
            // passed over.
            claiming.drop(1)
                .filter { it.dir != owner.dir }
                .forEach {
                    conflicts += Unowned(
                        read.manifest,
                        "${it.manifest} claims it too; the nearer ${owner.manifest} owns it",
                    )
                }
        }

        return Owned(owners, conflicts)
    }

    /** [dir] read relative to the workspace at [at], free of filesystem access. */
    private fun relative(dir: String, at: String): String = when {
        // Example: "apps/web" under workspace "apps" reads "web"; the workspace's own folder reads
        // ".".
        dir == at -> "."
        at.isEmpty() -> dir
        else -> dir.removePrefix("$at/")
    }
}
