package com.altatix.projectmodel

/**
 * A scoped view over a pre-taken folder listing: only paths in the inventory
 * exist, and their contents are read from disk. Kept minimal (exists + disk read).
 */
internal class InventoryView(root: java.nio.file.Path, inventory: Collection<String>) : FolderView {
    private val disk = ProjectFiles(root, inventory.toList())
    private val known = inventory.toHashSet()
    override fun exists(path: String) = path in known
    /**
     * Membership is checked first, so a file on disk but absent from the inventory reads as null.
     */
    override fun read(path: String, maxBytes: Long) = if (path in known) disk.read(path, maxBytes) else null
}
