package com.altatix.projectmodel.python.backend

import com.altatix.projectmodel.python.ResolvedPython

/** maturin: a Rust extension, compiled with cargo and built into wheels by maturin. */
class Maturin : PythonBuildBackend {
    override val label = "maturin"

    /**
     * cargo must be present too. build() drops the interpreter, keeps any wrapper, and writes
     * wheels and the sdist to dist.
     */
    override val needs = mapOf("cargo" to "compiles the Rust extension")

    // A wrapped interpreter (a manager's run command) runs maturin through the same wrapper.
    override fun build(python: ResolvedPython) =
        python.run.dropLast(1) + listOf("maturin", "build", "--release", "--sdist", "--out", "dist")
}
