package com.altatix.projectmodel.python.backend

import com.altatix.projectmodel.python.ResolvedPython

/** flit_core: built by the `build` frontend, or by flit itself where the project declares flit. */
class FlitCore : PythonBuildBackend {
    override val label = "flit-core"

    /**
     * Runs `-m build` after the resolved run words, e.g. `python -m build`.
     */
    override fun build(python: ResolvedPython) = python.run + listOf("-m", "build")
}
