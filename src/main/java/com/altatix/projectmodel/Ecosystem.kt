package com.altatix.projectmodel

/**
 * The reader for one language ecosystem. [rank] orders readers for first-match-wins.
 */
interface Ecosystem {
    /**
     * Key for Ecosystems.of; ids should be unique, because a repeated id resolves to the last
     * reader given with it.
     */
    val id: String

    val label: String

    /** Evaluation rank for first-match-wins. */
    val rank: Int

    /** The manifest file names to scan for. */
    val manifests: Set<String>

    /** The files watched for changes; by default the [manifests]. */
    val watched: Set<String>
        get() = manifests

    /**
     * Project-relative paths whose bytes drive [read] or [derive] beyond the
     * scanned manifest set.
     */
    fun inputs(manifest: String): List<String> = emptyList()

    /** The files this reader owns, or null when it recognizes nothing there. */
    fun read(manifest: String, files: FolderView): ManifestRead?

    /**
     * Fact overlays for [project], derived from this reader's [read]. Default none.
     */
    fun derive(project: Project, read: ManifestRead, files: FolderView): FactSheet = FactSheet.EMPTY
}
