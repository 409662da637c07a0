package com.altatix.projectmodel.python.backend

import com.altatix.projectmodel.python.ResolvedPython

/** A backend that needs nothing of its own: the `build` frontend builds with it (`python -m build`). */
class FrontendBuilt(override val label: String) : PythonBuildBackend {
    /**
     * The run words may be a wrapper; `-m build` follows them whole.
     */
    override fun build(python: ResolvedPython) = python.run + listOf("-m", "build")
}
