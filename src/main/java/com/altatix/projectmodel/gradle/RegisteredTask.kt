package com.altatix.projectmodel.gradle

/** A task registered in a build script. */
data class RegisteredTask(
    val name: String,
    val group: String?,
    val description: String?,
    val line: Int,
)
