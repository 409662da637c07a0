/*
 * Decides whether uv owns a project and where its environment lives, both from the nearest uv.lock
 * at or above the project's folder, falling back to a [tool.uv] table for detection. A set
 * UV_PROJECT_ENVIRONMENT overrides that location; otherwise a workspace member shares the .venv
 * beside the workspace's lock.
 */
package com.altatix.projectmodel.python.manager

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.ProjectFiles

class UvManager : PythonManager {
    override val id = "uv"
    override val label = "uv"
    override val install = listOf("brew", "install", "uv")

    override fun detect(project: PythonProjectView): Decided<String>? {
        // A lock file outranks [tool.uv]; a lock found above the folder marks the project as a
        // workspace member.
        project.nearest("uv.lock")?.let {
            val own = ProjectFiles.parent(it) == project.dir
            return Decided(id, Evidence(it, null, if (own) "uv.lock is uv's" else "uv.lock above it: a uv workspace's member"))
        }
        if (project.tool("uv") != null) {
            return Decided(id, Evidence(ProjectFiles.join(project.dir, "pyproject.toml"), null, "pyproject.toml configures uv ([tool.uv])"))
        }
        return null
    }

    override fun environments(project: PythonProjectView): List<EnvironmentCandidate> {
        project.machine.variable("UV_PROJECT_ENVIRONMENT")?.let { named ->
            val path = if (named.startsWith("/") || named.startsWith("~/")) {
                project.machine.path(named)
            } else {
                project.folder.resolve(named).normalize()
            }
            return listOf(EnvironmentCandidate(path, "UV_PROJECT_ENVIRONMENT"))
        }
        // The environment sits at the workspace's top, next to the nearest uv.lock.
        val top = project.nearest("uv.lock")?.let(ProjectFiles::parent) ?: project.dir
        val path = project.disk(ProjectFiles.join(top, ".venv"))
        val reason = when (top) {
            project.dir -> "uv's .venv"
            else -> "uv's .venv at the workspace's top (${top.ifEmpty { "the open folder" }})"
        }
        return listOf(EnvironmentCandidate(path, reason))
    }

    override fun run(project: PythonProjectView): List<String> = listOf("uv", "run")
    override fun sync(project: PythonProjectView) = PythonSync(listOf("uv", "sync"))
}
