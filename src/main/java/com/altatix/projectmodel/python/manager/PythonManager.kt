package com.altatix.projectmodel.python.manager

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.version.VersionRange

/**
 * One tool that owns a Python project. Each method asks the same question of its own tool.
 */
interface PythonManager {
    /** The tool's identifier. */
    val id: String

    /** What to call the tool when we name it to a person. */
    val label: String

    /** The program to start; [id] by default. */
    val program: String? get() = id

    /** The command that installs the tool, `null` when there is none. */
    val install: List<String>? get() = null

    /** Whether the project is this tool's: its [id], with the file that shows it; `null` when nothing does. */
    fun detect(project: PythonProjectView): Decided<String>?

    /** Where this tool keeps the project's environment, each with the reason for believing it. */
    fun environments(project: PythonProjectView): List<EnvironmentCandidate>

    /** The head of a command to run something in the tool's environment (`uv run`). */
    fun run(project: PythonProjectView): List<String>

    /** How to build the tool's environment, `null` when the tool has no such command. */
    fun sync(project: PythonProjectView): PythonSync?

    /**
     * Which interpreter versions the tool's config requires for the project, each with the reason; none by default.
     */
    fun pins(project: PythonProjectView): List<Decided<VersionRange>> = emptyList()
}
