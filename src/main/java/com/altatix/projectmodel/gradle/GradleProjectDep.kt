package com.altatix.projectmodel.gradle

/** A `project(...)` dependency: a `path` literal, an `accessor` chain, or neither (an unmodelled expression). */
data class GradleProjectDep(
    val configuration: String,
    val line: Int,
    val raw: String,
    val path: String? = null,
    val accessor: String? = null,
    /** True for a `testFixtures(project(...))` dependency. */
    val test: Boolean = false,
)
