/*
 * Claims a project for plain pip when any of a fixed list of manifests exists. Sync is a script
 * that creates .venv and installs into it with pip, and run returns no command prefix.
 */
package com.altatix.projectmodel.python.manager

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence

/**
 * Plain pip: a manifest with no tool's lockfile or configuration in
 * sight.
 */
internal class PipManager : PythonManager {
  override val id = "pip"
  override val label = "pip"
  override val program: String? = null

  override fun detect(project: PythonProjectView): Decided<String>? {
    // The first manifest in list order wins. For requirements/base.txt, the reason names only
    // base.txt.
    val manifest = MANIFESTS.firstNotNullOfOrNull { project.here(it) } ?: return null
    return Decided(
      id,
      Evidence(
        manifest,
        null,
        "no tool's lockfile or configuration: pip, from ${manifest.substringAfterLast('/')}",
      ),
    )
  }

  override fun environments(project: PythonProjectView) = ProjectVenvs.near(project)

  override fun run(project: PythonProjectView) = emptyList<String>()

  override fun sync(project: PythonProjectView): PythonSync? {
    // requirements.txt is installed as it stands, in preference to an editable install of the
    // project. A project detected only through requirements-dev.txt or requirements/base.txt gets
    // no sync.
    val spec =
      when {
        project.here("requirements.txt") != null -> "-r requirements.txt"
        project.here("pyproject.toml") != null || project.here("setup.py") != null ||
          project.here("setup.cfg") != null -> "-e ."
        else -> return null
      }
    return PythonSync(
      script = "python3 -m venv .venv\n.venv/bin/python -m pip install $spec"
    )
  }

  private companion object {
    val MANIFESTS =
      listOf(
        "requirements.txt",
        "requirements-dev.txt",
        "requirements/base.txt",
        "setup.py",
        "setup.cfg",
        "pyproject.toml",
      )
  }
}
