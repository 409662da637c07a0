package com.altatix.projectmodel.python.manager

import java.nio.file.Path

/** A path a manager expects the environment at, and why. */
data class EnvironmentCandidate(
    val path: Path,
    val why: String,
)
