package com.altatix.projectmodel

/** The only thing any recognizer sees. */
interface FolderView {
    fun exists(path: String): Boolean
    /**
     * A null result means no content; InventoryView returns null for any unlisted path.
     */
    fun read(path: String, maxBytes: Long = ProjectFiles.MAX_BYTES): String?

    /** The folder upward to the repository root (as far as the view can see). */
    fun upwards(dir: String): List<String> = generateSequence(dir) { if (it.isEmpty()) null else ProjectFiles.parent(it) }.toList()
}
