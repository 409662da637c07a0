package com.altatix.projectmodel.python.script

import com.altatix.projectmodel.python.manager.PythonProjectView

/** Reads one manager's runnable-command surface; contributes nothing when its marker is absent. */
interface PythonScriptSource {

    /**
     * The shown sources store this as PythonScript.source on each entry.
     */
    val id: String
    val label: String

    /** [declared] = distributions the project declares. */
    fun read(project: PythonProjectView, declared: Set<String>): List<PythonScript>
}
