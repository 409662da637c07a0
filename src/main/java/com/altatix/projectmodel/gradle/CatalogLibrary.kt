package com.altatix.projectmodel.gradle

/**
 * A `[libraries]` entry in `libs.versions.toml`. [version] is the inline-string version,
 * or null when the version is a `version.ref`.
 */
data class CatalogLibrary(
    val module: String,
    val version: String?,
)
