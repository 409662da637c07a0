package com.altatix.projectmodel.machine

import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/** A place to look, found by a `Location`: the folder to inspect and where it was found. */
data class Candidate(
    val home: Path,
    val source: String,
    val version: Version? = null,
    val own: Boolean = false,
)
