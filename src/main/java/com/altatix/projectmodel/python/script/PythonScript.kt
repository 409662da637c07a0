package com.altatix.projectmodel.python.script

/**
 * A runnable command declared by a Python project: a console script, a build-tool task, or a CI
 * session. [program] plus [args] is the exact argv to execute.
 */
data class PythonScript(
    /** What the user sees: `serve`, `format`, `test`, `docs`, ... */
    val name: String,
    /** Where it comes from: `project`, `poetry`, `pixi`, ... */
    val source: String,
    /** Manifest file that declares it. */
    val file: String,
    /** Line of the declaration, when known. */
    val line: Int?,
    val program: String,
    val args: List<String>,
    /** True for installed console scripts; false for commands run through their tool. */
    val installed: Boolean,
    /** Secondary text: the entry point, or a task's description, command or dependencies. */
    val detail: String? = null,
    /** Group label for sectioned sources. */
    val group: String? = null,
)
