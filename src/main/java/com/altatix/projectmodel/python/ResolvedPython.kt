package com.altatix.projectmodel.python

import com.altatix.projectmodel.python.manager.PythonManager
import com.altatix.projectmodel.python.manager.PythonSync
import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/**
 * A resolved Python environment + run command.
 *
 * @param manager the Python manager used for the project
 * @param managerWhy why [manager] was chosen
 * @param managerFile the manager's config file, or null
 * @param environment the environment root, or null
 * @param python the interpreter to run with, or null when none was found
 * @param version the interpreter version, or null
 * @param why how the interpreter was found, or why none was
 * @param sync the manager's sync step, or null
 * @param run the command that starts the project
 */
data class ResolvedPython(
    val manager: PythonManager,
    val managerWhy: String,
    val managerFile: String?,
    val environment: Path?,
    val python: Path?,
    val version: Version?,
    val why: String,
    val sync: PythonSync?,
    val run: List<String>,
) {
    /** Whether an interpreter was found. */
    val found: Boolean get() = python != null
}
