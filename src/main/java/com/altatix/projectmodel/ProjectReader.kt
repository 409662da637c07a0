package com.altatix.projectmodel

import java.nio.file.Path

/**
 * The model builder. One pass:
 *
 *  1. Narrow the inventory to files some ecosystem watches.
 *  2. Every ecosystem's manifest files, up to [MAX_MANIFESTS] each, read through the memo.
 *  3. Ownership: which workspace owns which manifest.
 *  4. Projects, with the facts their ecosystem derives, sorted by depth, dir and rank.
 *  5. Workspaces, each listing its member projects.
 */
public class ProjectReader(
    private val ecosystems: Ecosystems = Ecosystems.default(),
    private val memo: ManifestMemo = ManifestMemo(),
    private val ownership: Ownership = Ownership(),
) {
    /** The memo of manifest reads kept between reads. */
    public val kept: ManifestMemo get() = this.memo

    public fun read(root: Path, inventory: List<String>): ProjectModel {
        // Keep only files some ecosystem watches.
        val watched = HashSet<String>()
        for (eco in this.ecosystems.all) watched.addAll(eco.watched)
        // Files match by name alone, so a watched name counts at any depth and the inventory's
        // directories play no part.
        val relevant = inventory.filter { it.substringAfterLast('/') in watched }
        val folder = InventoryView(root, relevant)
        val index = ManifestIndex(relevant)
        val unowned = mutableListOf<Unowned>()

        val reads = mutableListOf<ManifestRead>()
        val wanted = HashSet<String>()
        for (eco in this.ecosystems.all) {
            val assigned = index.named(eco.manifests)

            // The guard is per ecosystem, in discovery order: the cut happens before a
            // file is read, and the file cut off the end names it.
            if (assigned.size > MAX_MANIFESTS) {
                // With 5003 manifests assigned, this names the 5001st, assigned[5000], and reports
                // 3 more not read.
                unowned.add(
                    Unowned(
                        assigned[MAX_MANIFESTS],
                        "${assigned.size - MAX_MANIFESTS} more ${eco.label} manifests " +
                            "were not read, from this one on: past the guard of $MAX_MANIFESTS",
                    ),
                )
            }
            for (manifest in assigned.take(MAX_MANIFESTS)) {
                // The key is kept even when the read yields nothing, so the memo still holds that
                // file's entry after the retain below.
                wanted.add(ManifestMemo.key(eco, manifest))
                this.memo.read(eco, manifest, root, folder)?.let(reads::add)
            }
        }

        // A file that left the inventory does not keep its read.
        this.memo.retain(wanted)

        // Which workspace owns which manifest; conflicts are reported as unowned.
        val owned = this.ownership.of(reads)
        unowned.addAll(owned.conflicts)

        // Each project manifest becomes a project with its derived facts.
        val projects = reads.filter { it.project }.map { read ->
            val eco = this.ecosystems.of(read.ecosystem)
            // Two project manifests of one ecosystem in one dir share this id, and the distinctBy
            // below keeps only the first read.
            val id = projectId(read.ecosystem, read.dir)
            val project = Project(
                id = id,
                ecosystem = read.ecosystem,
                dir = read.dir,
                manifest = read.manifest,
                name = read.name ?: read.dir.substringAfterLast('/').ifEmpty { root.fileName?.toString() ?: "." },
                workspace = owned.owners[read.manifest]?.let(::workspaceId),
                facts = read.facts,
            )
            // An ecosystem merges what the file reports with what it derives.
            project.copy(facts = read.facts + eco.derive(project, read, folder))
        }.distinctBy { it.id }.sortedWith(compareBy({ it.dir.depth() }, { it.dir }, { this.ecosystems.of(it.ecosystem).rank }))

        // The filter leaves only projects with a workspace, so the non-null assertion in the
        // grouping holds.
        val members = projects.filter { it.workspace != null }
            .groupBy({ it.workspace!! }, { it.id })

        // Workspaces, each listing its member projects.
        val workspaces = reads.filter { it.claim != null }.map { read ->
            val id = workspaceId(read.manifest)
            // A workspace whose manifest owns no project still appears here, with an empty member
            // list.
            Workspace(
                id = id,
                ecosystem = read.ecosystem,
                dir = read.dir,
                manifest = read.manifest,
                members = members[id] ?: emptyList(),
            )
        }
        return ProjectModel(
            projects = projects,
            workspaces = workspaces,
            unowned = unowned,
            watched = watched,
        )
    }

    /**
     * The root "" has depth 0, "a" has 1 and "a/b" has 2, so the root project sorts first.
     */
    private fun String.depth(): Int = if (this.isEmpty()) 0 else this.count { it == '/' } + 1

    public companion object {
        /** The most manifests read per ecosystem. */
        public const val MAX_MANIFESTS: Int = 5000

        /**
         * For example projectId("x", "") is "x:." and projectId("x", "a/b") is "x:a/b".
         */
        public fun projectId(ecosystem: String, dir: String): String = "$ecosystem:${dir.ifEmpty { "." }}"
        public fun workspaceId(manifest: String): String = "workspace:$manifest"
    }
}
