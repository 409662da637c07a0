package com.altatix.projectmodel.python.script

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.TomlLines
import com.altatix.projectmodel.python.manager.PythonProjectView
import tools.jackson.databind.JsonNode

/** PDM scripts from `[tool.pdm.scripts]` in `pyproject.toml`, each run as `pdm run <name>`. */
class PdmScripts : PythonScriptSource {

    override val id = "pdm"
    override val label = "[tool.pdm.scripts]"

    override fun read(project: PythonProjectView, declared: Set<String>): List<PythonScript> {
        val table = project.tool("pdm")?.path("scripts")?.takeIf { it.isObject } ?: return emptyList()
        val file = ProjectFiles.join(project.dir, "pyproject.toml")
        val lines = project.files.read(file)?.lines().orEmpty()
        // `_` holds settings shared by every script; it is no script itself.
        return table.properties().filter { (name, script) -> name != "_" && command(script) != null }.map { (name, script) ->
            val detail = script.path("help").takeIf { it.isString }?.asString() ?: command(script)
            // A string help is shown as the detail; otherwise the command is.
            PythonScript(name, id, file, TomlLines.lineOf(lines, listOf("tool", "pdm", "scripts"), name), "pdm", listOf("run", name), false, detail)
        }
    }

    /** A script is a bare string (its command) or a table with `cmd`, `shell`, `call` or `composite`. */
    private fun command(script: JsonNode): String? = when {
        // The branches are tried in this order, so a table with both cmd and shell shows cmd.
        script.isString -> script.asString()
        script.path("cmd").isString -> script.path("cmd").asString()
        // An argument list is joined with spaces: ["pytest", "-x"] shows as "pytest -x".
        script.path("cmd").isArray -> script.path("cmd").values().joinToString(" ") { it.asString() }
        script.path("shell").isString -> script.path("shell").asString()
        script.path("call").isString -> script.path("call").asString()
        // A composite shows the scripts it runs: ["lint", "test"] as "runs lint, test".
        script.path("composite").isArray -> "runs " + script.path("composite").values().joinToString(", ") { it.asString() }
        else -> null
    }
}
