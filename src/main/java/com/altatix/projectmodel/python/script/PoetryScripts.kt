/*
 * Exposes Poetry's console scripts by passing the `tool.poetry.scripts` key path to the shared
 * reader in `ProjectScripts`, tagging each result with the `poetry` id.
 */
package com.altatix.projectmodel.python.script

import com.altatix.projectmodel.python.manager.PythonProjectView

/** Poetry console scripts from `[tool.poetry.scripts]` in `pyproject.toml`. */
class PoetryScripts : PythonScriptSource {

    override val id = "poetry"
    override val label = "[tool.poetry.scripts]"
    override fun read(project: PythonProjectView, declared: Set<String>): List<PythonScript> =
        ProjectScripts.consoleScripts(project, id, listOf("tool", "poetry", "scripts"))
}
