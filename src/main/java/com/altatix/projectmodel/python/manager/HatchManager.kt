/*
 * Decides whether a project uses Hatch, lists where its environment may live and reports the
 * Python version Hatch is configured with. The private defaultEnv lookup feeds both the
 * environment list and the pin. Candidates come back in priority order: the configured path, then
 * environments stored in Hatch's data folder, then the project's .venv.
 */
package com.altatix.projectmodel.python.manager

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.version.PythonRange
import com.altatix.projectmodel.version.VersionRange

import tools.jackson.databind.JsonNode

/**
 * Hatch: its configuration living wherever the project does
 * ([hatch.toml], `[tool.hatch]`), its environments under the data
 * directory Hatch keeps for itself.
 */
internal class HatchManager : PythonManager {
  override val id = "hatch"
  override val label = "Hatch"
  override val install = listOf("pipx", "install", "hatch")

  override fun detect(project: PythonProjectView): Decided<String>? {
    project.here("hatch.toml")?.let {
      return Decided(id, Evidence(it, null, "hatch.toml is Hatch's"))
    }
    // A [tool.hatch] table whose envs entry is missing or is not an object does not claim the
    // project.
    if (project.tool("hatch")?.path("envs")?.isObject == true) {
      return Decided(
        id,
        Evidence(
          ProjectFiles.join(project.dir, "pyproject.toml"),
          null,
          "pyproject.toml configures Hatch's environments ([tool.hatch.envs])",
        ),
      )
    }
    return null
  }

  override fun environments(project: PythonProjectView): List<EnvironmentCandidate> {
    val fromConfig =
      defaultEnv(project)?.path("path")?.takeIf { it.isString }?.asString()?.let {
        EnvironmentCandidate(
          project.folder.resolve(it).normalize(),
          "the default environment's path in Hatch's configuration",
        )
      }
    // Without a string project.name, a project in the folder "demo" looks for environments stored
    // under "demo".
    val name =
      project.pyproject?.path("project")?.path("name")?.takeIf { it.isString }?.asString()
        ?: project.folder.fileName.toString()
    // HATCH_DATA_DIR wins. Otherwise the data folder is Library/Application Support/hatch under
    // home on a Mac, and .local/share/hatch under home elsewhere.
    val data =
      project.machine.variable("HATCH_DATA_DIR")?.let(project.machine::path)
        ?: project.machine.home.resolve(
          if (project.machine.mac) "Library/Application Support/hatch" else ".local/share/hatch"
        )
    // Searches two folder levels below env/virtual/<name>, and each folder at the second level
    // becomes a candidate.
    val stored =
      project.machine
        .folders(data.resolve("env/virtual").resolve(name))
        .flatMap { project.machine.folders(it) }
        .map { EnvironmentCandidate(it, "Hatch's environment ${it.fileName} for $name, in its data folder") }
    // The environment named after the project comes first among the stored ones.
    return listOfNotNull(fromConfig) +
      stored.sortedBy { if (it.path.fileName.toString() == name) 0 else 1 } +
      EnvironmentCandidate(project.folder.resolve(".venv"), "a .venv in the project")
  }

  override fun run(project: PythonProjectView) = listOf("hatch", "run")

  override fun sync(project: PythonProjectView) = PythonSync(listOf("hatch", "env", "create"))

  override fun pins(project: PythonProjectView): List<Decided<VersionRange>> {
    // Without a string python in the default environment, no pin is reported.
    val version =
      defaultEnv(project)?.path("python")?.takeIf { it.isString }?.asString() ?: return emptyList()
    val origin = project.here("hatch.toml") ?: ProjectFiles.join(project.dir, "pyproject.toml")
    // A python of "3.11" and a python of "3.11.*" both become ==3.11.*. The pin is credited to
    // hatch.toml when that file exists, and to pyproject.toml otherwise.
    return listOf(
      Decided(
        PythonRange.parse("==" + version.removeSuffix(".*") + ".*"),
        Evidence(origin, null, "the default environment's python in Hatch's configuration"),
      )
    )
  }

  private fun defaultEnv(project: PythonProjectView): JsonNode? {
    // The envs table in hatch.toml is preferred. If hatch.toml is absent or has no envs object,
    // the envs entry under pyproject's [tool.hatch] is used.
    val envs = project.here("hatch.toml")?.let(project::toml)?.path("envs")?.takeIf { it.isObject }
        ?: project.tool("hatch")?.path("envs")
    return envs?.path("default")?.takeIf { it.isObject }
  }
}
