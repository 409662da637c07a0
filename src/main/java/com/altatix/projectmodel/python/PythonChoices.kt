package com.altatix.projectmodel.python

import java.nio.file.Path

/**
 * The interpreters chosen for projects: [chosen] gives the interpreter or environment chosen for the
 * project at [dir] of the workspace at [root], or null when none was.
 */
fun interface PythonChoices {
    /**
     * The path may be an interpreter or an environment folder; null when nothing was chosen.
     */
    fun chosen(root: Path, dir: String): Path?

    companion object {
        /** Chooses nothing. */
        val NONE = PythonChoices { _, _ -> null }
    }
}
