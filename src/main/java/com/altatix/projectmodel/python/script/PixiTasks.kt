/*
 * Lists pixi tasks as runnable commands, preferring a `pixi.toml` in the project directory and
 * falling back to `[tool.pixi.tasks]` in `pyproject.toml`. `read` picks the file and key path,
 * `tasks` turns each entry into `pixi run <name>` and finds its declaration line, and `detail`
 * picks the secondary text.
 */
package com.altatix.projectmodel.python.script

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.TomlLines
import com.altatix.projectmodel.python.manager.PythonProjectView
import tools.jackson.databind.JsonNode

/** Pixi tasks from `[tasks]` in `pixi.toml` or `[tool.pixi.tasks]` in `pyproject.toml`. */
class PixiTasks : PythonScriptSource {

    override val id = "pixi"
    override val label = "pixi"

    override fun read(project: PythonProjectView, declared: Set<String>): List<PythonScript> {
        val pixi = project.here("pixi.toml")?.let { file -> project.toml(file)?.path("tasks")?.let { tasks(project, file, it, listOf("tasks")) } }
        // Jackson's `path` yields a missing node rather than null, so a parsed `pixi.toml` is
        // returned even when it has no tasks. `pyproject.toml` is read only when the file is
        // absent or unparsed.
        if (pixi != null) return pixi

        val pyproject = project.tool("pixi")?.path("tasks") ?: return emptyList()
        return tasks(project, ProjectFiles.join(project.dir, "pyproject.toml"), pyproject, listOf("tool", "pixi", "tasks"))
    }

    private fun tasks(project: PythonProjectView, file: String, table: JsonNode, path: List<String>): List<PythonScript> {
        // A missing or non-table value yields no tasks.
        if (!table.isObject) return emptyList()
        val lines = project.files.read(file)?.lines().orEmpty()
        return table.properties().map { (name, task) ->
            PythonScript(name, id, file, TomlLines.lineOf(lines, path, name), "pixi", listOf("run", name), false, detail(task))
        }
    }

    /** A task is either a bare string (its command) or a table with `cmd`, `description`, or `depends-on`. */
    private fun detail(task: JsonNode): String? = when {
        // A description wins over `cmd`, so a table with both shows its description.
        task.isString -> task.asString()
        task.path("description").isString -> task.path("description").asString()
        task.path("cmd").isString -> task.path("cmd").asString()
        // An array command is space-joined, so `["pytest", "-x"]` gives `pytest -x`. Otherwise
        // `depends-on` (or `depends_on`) entries, as strings or `{task = ...}` tables, become
        // `runs lint, test`.
        task.path("cmd").isArray -> task.path("cmd").values().joinToString(" ") { it.asString() }
        else -> (task.path("depends-on").takeIf { !it.isMissingNode } ?: task.path("depends_on"))
            .values().mapNotNull { it.takeIf { d -> d.isString }?.asString() ?: it.path("task").takeIf { t -> t.isString }?.asString() }
            .takeIf { it.isNotEmpty() }?.let { "runs " + it.joinToString(", ") }
    }
}
