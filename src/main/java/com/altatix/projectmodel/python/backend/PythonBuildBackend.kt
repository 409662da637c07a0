package com.altatix.projectmodel.python.backend

import com.altatix.projectmodel.python.ResolvedPython

/** A PEP 517 build backend, and how a project that uses it is built. */
interface PythonBuildBackend {
    /** The backend's package, as a person names it. */
    val label: String

    /** What else must be installed on the machine to build, with what each is for. */
    val needs: Map<String, String> get() = emptyMap()

    /** The command that builds the wheel and sdist into `dist/` with [python]. */
    fun build(python: ResolvedPython): List<String>
}
