package com.altatix.projectmodel.python.task

import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.manager.PythonProjectView

/**
 * Something a Python project can be frozen into a binary with.
 */
interface PythonFreezer {

    /** What follows `freeze:` in the ids of this freezer's tasks. */
    val id: String

    /**
     * The tasks this freezer offers for the project, or none.
     */
    fun tasks(
        project: PythonProjectView,
        python: ResolvedPython,
        declared: Set<String>,
        listing: List<String>,
    ): List<PythonTask>
}
