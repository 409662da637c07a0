package com.altatix.projectmodel

/**
 * A project found in the scanned folder.
 */
data class Project(
    val id: String,
    val ecosystem: String,

    /** where the project lives */
    val dir: String,

    /** the manifest that made it a project. */
    val manifest: String,

    /** what to call it. */
    val name: String,

    /** owning workspace */
    val workspace: String?,

    val facts: FactSheet,

    /** What builds this project, if known. */
    val builtBy: String? = null,
)
