package com.altatix.projectmodel.environment

/** One project as the environment rules see it. */
data class EnvProject(
    val id: String,
    val kind: String,
    val dir: String,
    /** The manifest that identified it. */
    val manifest: String,
)
