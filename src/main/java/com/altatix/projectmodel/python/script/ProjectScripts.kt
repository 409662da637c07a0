/*
 * Turns a console-script table of `pyproject.toml` into scripts; the companion reader is shared
 * with other sources that pass their own key path and id. Each entry is run by its installed name,
 * and its line is located by the same key path.
 */
package com.altatix.projectmodel.python.script

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.TomlLines
import com.altatix.projectmodel.python.manager.PythonProjectView

/** PEP 621 console scripts from the `[project.scripts]` table of `pyproject.toml`. */
class ProjectScripts : PythonScriptSource {

    override val id = "project"
    override val label = "[project.scripts]"

    override fun read(project: PythonProjectView, declared: Set<String>): List<PythonScript> =
        consoleScripts(project, id, listOf("project", "scripts"))

    companion object {
        fun consoleScripts(project: PythonProjectView, source: String, path: List<String>): List<PythonScript> {
            // Folding with `path` never fails on absent keys; a missing or non-table node returns
            // no scripts.
            val table = project.pyproject?.let { root -> path.fold(root) { node, key -> node.path(key) } }
                ?.takeIf { it.isObject } ?: return emptyList()
            val file = ProjectFiles.join(project.dir, "pyproject.toml")
            val lines = project.files.read(file)?.lines().orEmpty()
            return table.properties().map { (name, target) ->
                val entry = when {
                    target.isString -> target.asString()
                    target.path("callable").isString -> target.path("callable").asString()
                    target.path("reference").isString -> target.path("reference").asString()
                    else -> null
                }
                // The script name itself is the program with no arguments, marked as installed.
                PythonScript(name, source, file, TomlLines.lineOf(lines, path, name), name, emptyList(), true, entry)
            }
        }
    }
}
