package com.altatix.projectmodel

import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads the folder a project lives in, and nothing outside it.
 *
 * Every path in here is relative to the root, and every access is resolved against
 * the root: a path that normalizes to somewhere outside it is treated as missing.
 */
class ProjectFiles(
    val root: Path,
    /** The known files, relative to the root. */
    val files: List<String>,
) : FolderView {

    /**
     * fileName is null for a filesystem root, hence the fallback.
     */
    val name: String get() = root.fileName?.toString() ?: "app"

    override fun exists(path: String): Boolean =
        resolve(path)?.let { Files.isRegularFile(it) } ?: false

    fun hasFolder(path: String): Boolean =
        resolve(path)?.let { Files.isDirectory(it) } ?: false

    /** True when [path] is a regular file that can be executed. */
    fun runnable(path: String): Boolean =
        resolve(path)?.let { Files.isRegularFile(it) && Files.isExecutable(it) } ?: false

    /**
     * Any failure, such as an unreadable file or bytes that don't decode, gives null, just like a
     * missing or oversized file.
     */
    override fun read(path: String, maxBytes: Long): String? = try {
        resolve(path)
            ?.takeIf { Files.isRegularFile(it) && Files.size(it) <= maxBytes }
            ?.let { Files.readString(it) }
    } catch (e: Exception) {
        null
    }

    /** The files below [dir], relative to that dir. */
    fun under(dir: String): List<String> =
        if (dir.isEmpty()) files
        else files.filter { it.startsWith("$dir/") }.map { it.removePrefix("$dir/") }

    /** [dir] and every directory above it, nearest first, ending with "" for the root. */
    override fun upwards(dir: String): List<String> =
        generateSequence(dir) { if (it.isEmpty()) null else parent(it) }.toList()

    /**
     * Path.startsWith compares whole components, so "../x" or "/a/bc" against root "/a/b" gives
     * null and counts as missing.
     */
    private fun resolve(path: String): Path? =
        root.resolve(path).normalize().takeIf { it.startsWith(root) }

    companion object {
        /**
         * 512 KiB, that is 524288 bytes.
         */
        const val MAX_BYTES = 512 * 1024L

        /** The folder above [path], "" for a path at the top level. */
        fun parent(path: String): String = path.substringBeforeLast('/', "")

        /** The name a [dir] goes by: "." for the root, the relative path below it. */
        fun cwd(dir: String): String = dir.ifEmpty { "." }

        /**
         * Keeps root-level names free of a leading slash: join("", "a") is "a".
         */
        fun join(dir: String, name: String): String =
            if (dir.isEmpty()) name else "$dir/$name"
    }
}
