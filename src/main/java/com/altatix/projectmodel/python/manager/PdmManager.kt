/*
 * Recognises PDM from pdm.lock, or failing that from any [tool.pdm] table in pyproject. It offers
 * up to two environment candidates: the one derived from .pdm-python, then the project's .venv,
 * which is listed even when .pdm-python yields nothing.
 */
package com.altatix.projectmodel.python.manager

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.ProjectFiles

import java.nio.file.Path

/**
 * PDM: `pdm.lock`, `[tool.pdm]` in pyproject. Its environment is the
 * one `.pdm-python` names, then the project's `.venv`.
 */
internal class PdmManager : PythonManager {
  override val id = "pdm"
  override val label = "PDM"
  override val install = listOf("pipx", "install", "pdm")

  override fun detect(project: PythonProjectView): Decided<String>? {
    project.here("pdm.lock")?.let {
      return Decided(id, Evidence(it, null, "pdm.lock is PDM's"))
    }
    // Any [tool.pdm] table counts, whatever it contains.
    if (project.tool("pdm") != null) {
      return Decided(
        id,
        Evidence(
          ProjectFiles.join(project.dir, "pyproject.toml"),
          null,
          "pyproject.toml configures PDM ([tool.pdm])",
        ),
      )
    }
    return null
  }

  override fun environments(project: PythonProjectView): List<EnvironmentCandidate> {
    // .pdm-python holds the interpreter; its environment is two folders up.
    val configured =
      project.files
        .read(ProjectFiles.join(project.dir, ".pdm-python"))
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let(Path::of)
        ?.parent
        ?.parent
        ?.let { EnvironmentCandidate(it, ".pdm-python names it") }
    return listOfNotNull(configured) +
      EnvironmentCandidate(project.folder.resolve(".venv"), "PDM's .venv")
  }

  override fun run(project: PythonProjectView) = listOf("pdm", "run")

  override fun sync(project: PythonProjectView) = PythonSync(listOf("pdm", "install"))
}
