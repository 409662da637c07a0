/*
 * Collects scripts from every source in `ALL` order, after computing the project's declared
 * distributions once and passing them to each source.
 */
package com.altatix.projectmodel.python.script

import com.altatix.projectmodel.python.PythonDependencies
import com.altatix.projectmodel.python.manager.PythonProjectView

/** Declared commands of a Python project, gathered from all sources in order. */
object PythonScripts {

    val ALL: List<PythonScriptSource> = listOf(
        ProjectScripts(),
        PoetryScripts(),
        PdmScripts(),
        HatchScripts(),
        PixiTasks(),
        ToxEnvironments(),
        NoxfileSessions(),
    )

    fun of(project: PythonProjectView, listing: List<String> = emptyList()): List<PythonScript> {
        val declared = PythonDependencies.declared(project, listing)
        // A source that throws contributes nothing. `distinctBy` keeps the first script per argv,
        // so `ProjectScripts` wins over Poetry for the same name.
        return ALL.flatMap { source ->
            runCatching { source.read(project, declared) }.getOrDefault(emptyList())
        }.distinctBy { listOf(it.program) + it.args }
    }
}
