package com.altatix.projectmodel.python

import java.nio.file.Path

/** How to start a console script an environment installed, such as `flit` or `maturin`. */
object PythonConsole {

    /**
     * The words that start [program] in the environment [run] starts: where [run] is the
     * interpreter alone, the script beside it; else [run] with its trailing interpreter replaced
     * by [program]. Null where [run] does not end in an interpreter, or a bare one has no folder.
     */
    fun words(run: List<String>, program: String): List<String>? {
        val last = run.lastOrNull() ?: return null
        val interpreter = Path.of(last)
        val name = interpreter.fileName?.toString() ?: return null
        // Any name starting `python` counts, e.g. `python3.12` or `python.exe`.
        if (!name.startsWith("python")) return null
        // A wrapped run keeps its wrapper: [manager, run, python] becomes [manager, run, flit].
        if (run.size > 1) return run.dropLast(1) + program
        val folder = interpreter.parent ?: return null
        val suffix = if (name.endsWith(".exe")) ".exe" else ""
        // `/env/bin/python3` gives `/env/bin/flit`; `python.exe` gives `flit.exe`.
        return listOf(folder.resolve(program + suffix).toString())
    }
}
