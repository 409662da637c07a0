package com.altatix.projectmodel.swift

/** One `.target(…)` / `Target(…)` call in a Tuist manifest. */
data class TuistTarget(
    val name: String,
    val product: String,
    val destinations: Set<String>,
    val minimumIos: String?,
    val line: Int,
)
