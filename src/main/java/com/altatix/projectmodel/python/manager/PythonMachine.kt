package com.altatix.projectmodel.python.manager

import java.nio.file.Files
import java.nio.file.Path

/**
 * Where Python's per-user state lives: the user's home, the environment variables that move it, and the platform.
 */
data class PythonMachine(
    val home: Path,
    val environment: Map<String, String> = emptyMap(),
    val mac: Boolean = (System.getProperty("os.name") ?: "").startsWith("Mac"),
) {
    /** An environment variable, but `null` when it is unset or blank, so callers treat "" like it is not there. */
    fun variable(name: String): String? = environment[name]?.takeIf { it.isNotBlank() }

    /**
     * Turns a path a config file wrote down into one you can use: `~/x` is read against the home directory, every
     * other form is taken as the absolute or relative path it spells.
     */
    fun path(path: String): Path = if (path.startsWith("~/")) home.resolve(path.removePrefix("~/")) else Path.of(path)

    /**
     * The folders a directory directly holds, sorted. A missing or unreadable directory holds none.
     */
    fun folders(dir: Path): List<Path> = try {
        // Files.list throws on a missing path or a plain file; checking first keeps that ordinary
        // case out of the catch.
        if (!Files.isDirectory(dir)) {
            emptyList()
        } else Files.list(dir).use { all ->
            all.filter { Files.isDirectory(it) }.sorted().toList()
        }
    } catch (_: Exception) {
        // A denied read or a folder vanishing mid-listing likewise yields no folders.
        emptyList()
    }

    /**
     * Home comes from user.home, never the map, so a HOME entry does not move it.
     */
    companion object {
        /** The user and machine this JVM is running as; the environment may be injected. */
        fun current(environment: Map<String, String> = System.getenv()): PythonMachine =
            PythonMachine(Path.of(System.getProperty("user.home")), environment)
    }
}
