package com.altatix.projectmodel.python.task

import com.altatix.projectmodel.python.manager.PythonProjectView

/**
 * The entry file of a Python program and the name it goes by, as the freezers guess them.
 */
object PythonEntry {

    /**
     * The entry files looked for first, in this order.
     */
    val TOP = listOf("main.py", "app.py", "run.py", "cli.py", "__main__.py", "src/main.py", "src/app.py")

    /**
     * The entry file, as a path below the project, or null when there is none to guess from: the first
     * of [TOP] that is present, else a package's `__main__.py`, preferring the package named after the
     * project.
     */
    fun file(project: PythonProjectView, listing: List<String>): String? {
        val entries = listing.toSet()
        // The order of TOP decides: with both main.py and app.py present, main.py is chosen.
        TOP.firstOrNull { it in entries }?.let { return it }
        // Failing that, `__main__.py` one level below the project, or two below under "src/".
        val candidates = listing.filter { path ->
            val parts = path.split('/')
            // "pkg/__main__.py" and "src/pkg/__main__.py" qualify; a top-level one is already in
            // TOP, and deeper ones are ignored.
            parts.last() == "__main__.py" && (parts.size == 2 || (parts.size == 3 && parts.first() == "src"))
        }.sorted()
        // Hyphens become underscores, so a project "my-app" prefers package "my_app".
        val name = name(project, "").replace('-', '_')
        // Otherwise the first in sorted order, so the choice is stable.
        return candidates.firstOrNull { it.split('/').dropLast(1).last() == name }
            ?: candidates.firstOrNull()
    }

    /**
     * The program's name: `project.name` from pyproject.toml, else Poetry's name, else the folder's
     * name, else [fallback].
     */
    fun name(project: PythonProjectView, fallback: String): String =
        listOf(project.pyproject?.path("project")?.path("name"), project.tool("poetry")?.path("name"))
            .firstNotNullOfOrNull { node -> node?.takeIf { it.isString }?.asString()?.takeIf(String::isNotBlank) }
            ?: project.folder.fileName?.toString()?.takeIf(String::isNotBlank)
            ?: fallback
}
