package com.altatix.projectmodel.machine

import java.nio.file.Files
import java.nio.file.Path

/**
 * The handle a `HomeFinder` gets on the machine: folders, files, environment and programs, so every
 * location can be tried from a test.
 */
class FinderContext(
    /** The machine's home folder. */
    val home: Path,
    /** The filesystem root folders hang off: a root entry is `system.resolve("usr/local/go")`. */
    val system: Path,
    /** Environment variables by name. */
    val environment: Map<String, String>,
    /** The project folder a managed setting might live in, null when there is no project. */
    val project: Path?,
    /** Finds a program by name, or null. */
    val program: (String) -> Path?,
    /** Runs a found program and reads back the version it reports. */
    val probe: VersionProbe,
) {

    /** Version manager tool homes, derived from `home`. */
    val managers = ManagerHomes(home, environment)

    /** A folder on this machine's filesystem: `system("usr/local/go")`. */
    fun system(path: String): Path = system.resolve(path)

    /** The folders directly inside `dir`, sorted; empty when it is not a directory or cannot be listed. */
    fun folders(dir: Path): List<Path> = try {
        // A missing path or a plain file gives no folders rather than an error.
        if (!Files.isDirectory(dir)) emptyList()
        else Files.list(dir).use { entries ->
            entries.filter { Files.isDirectory(it) }.sorted().toList()
        }
    } catch (e: Exception) {
        // An unreadable or vanished folder counts as empty, so one bad location cannot stop the
        // search through the others.
        emptyList()
    }

    /** The path as a program path when it is a regular file that can be executed, else null. */
    fun runnable(path: Path): Path? = path.takeIf { Files.isRegularFile(it) && Files.isExecutable(it) }

    /** Where a link at `path` points through to; the path itself when it is not a link or cannot resolve. */
    fun real(path: Path): Path = runCatching { path.toRealPath() }.getOrDefault(path)

    /** The text inside a small (under 64 KB) regular file, or null. */
    fun text(path: Path): String? = runCatching {
        // Files of 65536 bytes or more, non-regular files and read failures, including text that
        // is not valid UTF-8, all give null.
        if (Files.isRegularFile(path) && Files.size(path) < 65536L) Files.readString(path) else null
    }.getOrNull()
}
