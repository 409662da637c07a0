package com.altatix.projectmodel

/**
 * The root of a collection of projects in one [ecosystem], declared by [manifest], listing its [members].
 */
data class Workspace(
    val id: String,
    val ecosystem: String,
    val dir: String,
    /** The manifest that declared this workspace. */
    val manifest: String,
    val members: List<String>,
)
