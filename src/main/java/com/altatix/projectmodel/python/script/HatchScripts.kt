/*
 * Lists the scripts of Hatch environments as runnable entries, each with the file and line it is
 * declared on. read takes hatch.toml's envs table when it is an object, else pyproject's
 * [tool.hatch.envs]. It hands either one to envs along with the TOML path of that table, so line
 * lookups search the same file the scripts came from.
 */
package com.altatix.projectmodel.python.script

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.TomlLines
import com.altatix.projectmodel.python.manager.PythonProjectView
import tools.jackson.databind.JsonNode

/**
 * Hatch scripts: the `scripts` of each environment in `[envs]` of `hatch.toml` (which replaces
 * `[tool.hatch.envs]` of `pyproject.toml` when it has one), run as `hatch run <env>:<name>`
 * (the default environment's as `hatch run <name>`), grouped by environment.
 */
class HatchScripts : PythonScriptSource {

    override val id = "hatch"
    override val label = "hatch"

    override fun read(project: PythonProjectView, declared: Set<String>): List<PythonScript> {
        // An object envs table in hatch.toml that holds no scripts still gives an empty list, not
        // null, so pyproject.toml is not consulted.
        val hatch = project.here("hatch.toml")?.let { file -> project.toml(file)?.path("envs")?.takeIf { it.isObject }?.let { envs(project, file, it, listOf("envs")) } }
        if (hatch != null) return hatch

        val pyproject = project.tool("hatch")?.path("envs") ?: return emptyList()
        return envs(project, ProjectFiles.join(project.dir, "pyproject.toml"), pyproject, listOf("tool", "hatch", "envs"))
    }

    private fun envs(project: PythonProjectView, file: String, envs: JsonNode, path: List<String>): List<PythonScript> {
        if (!envs.isObject) return emptyList()
        val lines = project.files.read(file)?.lines().orEmpty()
        return envs.properties().flatMap { (env, config) ->
            val scripts = config.path("scripts").takeIf { it.isObject } ?: return@flatMap emptyList()
            scripts.properties().map { (name, script) ->
                val target = if (env == "default") name else "$env:$name"
                // An array of commands is shown joined: ["ruff .", "mypy ."] becomes "ruff .; mypy
                // .".
                val detail = if (script.isArray) script.values().joinToString("; ") { it.asString() } else script.asString()
                // The line is looked up at path plus env plus scripts; for example, a script of
                // env test in pyproject.toml is found under tool.hatch.envs.test.scripts.
                PythonScript(name, id, file, TomlLines.lineOf(lines, path + listOf(env, "scripts"), name), "hatch", listOf("run", target), false, detail, env)
            }
        }
    }
}
