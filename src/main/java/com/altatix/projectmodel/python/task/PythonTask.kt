package com.altatix.projectmodel.python.task

/** A task proposal: which binary, with which arguments, plus a human label. */
data class PythonTask(
    /** Stable identity. */
    val id: String,
    val label: String,
    val command: List<String>,
    val detail: String,
    /** What else must be installed on the machine, with what each is for. */
    val needs: Map<String, String> = emptyMap(),
    /** Why the task can't run yet, or null when it can. */
    val missing: String? = null,
    /** Environment entries the task must see. */
    val env: Map<String, String> = emptyMap(),
    /** Location of the config the task comes from, or null when there is none. */
    val file: String? = null,
    val line: Int? = null,
)
