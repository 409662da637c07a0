package com.altatix.projectmodel.gradle

/**
 * A `dependencies { }` declaration, with or without a version.
 *
 * Three shapes share this type. An inline coordinate (Groovy string, Kotlin named-args,
 * `platform()`/`enforcedPlatform()`) fills [coordinate] and [version]. A version-catalog accessor
 * (`libs.foo.bar`) fills [accessor] and leaves [coordinate] null. A dependency that could not be
 * read (variable notation, unmodelled `project(...)`) fills only [unread], which is the offending
 * expression text. [project] is set instead for a project dep, whose [accessor] is its catalog key.
 */
data class GradleDependency(
    val configuration: String,
    val line: Int,
    val coordinate: String? = null,
    val version: String? = null,
    val accessor: String? = null,
    val unread: String? = null,
    /** Gradle path when this is a project dependency; `accessor` holds its catalog key. */
    val project: String? = null,
)
