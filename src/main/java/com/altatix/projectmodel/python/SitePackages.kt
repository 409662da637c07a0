package com.altatix.projectmodel.python

import java.nio.file.Files
import java.nio.file.Path

/** The installed packages of an environment, as its site-packages folders hold them. */
object SitePackages {

    /**
     * Whether [env] holds [module]: a package folder or a module file (`.py`, or a compiled
     * extension) in one of its site-packages folders.
     */
    fun has(env: Path, module: String): Boolean = folders(env).any { site ->
        Files.isDirectory(site.resolve(module)) || Files.isRegularFile(site.resolve("$module.py")) ||
            names(site).any { it.startsWith("$module.") && (it.endsWith(".so") || it.endsWith(".pyd")) }
    }

    /** `lib/python3.x/site-packages`, or Windows' `Lib/site-packages`, those that are there. */
    fun folders(env: Path): List<Path> {
        val lib = env.resolve("lib")
        // Every `lib/python3*` folder is tried, e.g. `lib/python3.12/site-packages`.
        val unix = names(lib).filter { it.startsWith("python3") }.map { lib.resolve(it).resolve("site-packages") }
        // distinct, since `lib` and `Lib` may be one folder on a case-insensitive filesystem.
        return (unix + env.resolve("Lib/site-packages")).filter(Files::isDirectory).distinct()
    }

    /**
     * A missing or unreadable folder gives no names. Names are sorted so results are stable.
     */
    private fun names(dir: Path): List<String> = try {
        if (!Files.isDirectory(dir)) emptyList()
        else Files.list(dir).use { all -> all.map { it.fileName.toString() }.sorted().toList() }
    } catch (_: Exception) {
        emptyList()
    }
}
