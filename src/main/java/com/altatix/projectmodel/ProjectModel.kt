/*
 * Bundles scanned projects, workspaces, unowned reports and watched paths, with project lookup by
 * id.
 */
package com.altatix.projectmodel

/**
 * The whole model.
 */
data class ProjectModel(
    val projects: List<Project>,
    val workspaces: List<Workspace>,
    val unowned: List<Unowned>,
    val watched: Set<String>,
) {
    /**
     * Linear scan returning the first project whose id matches, or null when none does.
     */
    fun project(id: String): Project? = projects.find { it.id == id }
}
