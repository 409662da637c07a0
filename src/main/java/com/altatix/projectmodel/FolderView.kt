package com.altatix.projectmodel

/** The only thing any recognizer sees. */
interface FolderView {
    fun exists(path: String): Boolean
    fun read(path: String, maxBytes: Long = 512 * 1024): String?

    /** The folder upward to the repository root (as far as the view can see). */
    fun upwards(dir: String): List<String> = generateSequence(dir) { if (it.isEmpty()) null else ProjectFiles.parent(it) }.toList()
}
