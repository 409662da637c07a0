/*
 * Recognises a pixi project and names its one default environment, its run and install commands,
 * and the Python spec in its manifest. Detection and the manifest lookup both try pixi.toml before
 * [tool.pixi] in pyproject.toml. Detection also accepts pixi.lock on its own. In that case
 * manifest finds nothing and pins returns an empty list.
 */
package com.altatix.projectmodel.python.manager

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.version.CondaRange
import com.altatix.projectmodel.version.VersionRange

import tools.jackson.databind.JsonNode

/** pixi: `pixi.lock`, `pixi.toml` or `[tool.pixi]` in pyproject; its environment in `.pixi/envs/default`. */
internal class PixiManager : PythonManager {
  override val id = "pixi"
  override val label = "pixi"
  override val install = listOf("brew", "install", "pixi")

  override fun detect(project: PythonProjectView): Decided<String>? {
    (project.here("pixi.lock") ?: project.here("pixi.toml"))?.let {
      return Decided(id, Evidence(it, null, "${it.substringAfterLast('/')} is pixi's"))
    }
    if (project.tool("pixi") != null) {
      return Decided(
        id,
        Evidence(
          ProjectFiles.join(project.dir, "pyproject.toml"),
          null,
          "pyproject.toml configures pixi ([tool.pixi])",
        ),
      )
    }
    return null
  }

  override fun environments(project: PythonProjectView) =
    listOf(EnvironmentCandidate(project.folder.resolve(".pixi/envs/default"), "pixi's default environment"))

  override fun run(project: PythonProjectView) = listOf("pixi", "run")

  override fun sync(project: PythonProjectView) = PythonSync(listOf("pixi", "install"))

  override fun pins(project: PythonProjectView): List<Decided<VersionRange>> {
    val (file, manifest) = manifest(project) ?: return emptyList()
    // A dependency is a spec string, or a table whose `version` is one.
    val python = manifest.path("dependencies").path("python")
    // For example, python = ">=3.10,<3.13" and python = { version = "3.12.*" } both give the spec
    // string; a table without a string version gives no pin.
    val spec = (if (python.isObject) python.path("version") else python).takeIf { it.isString }?.asString()
      ?: return emptyList()
    // A spec that CondaRange.parse returns null for is dropped, so the result is then empty rather
    // than an error.
    return listOfNotNull(CondaRange.parse(spec)).map { range ->
      Decided(range, Evidence(file, null, "python $spec in pixi's dependencies"))
    }
  }

  /** pixi.toml, else pyproject's `[tool.pixi]`, with the file it is in. */
  private fun manifest(project: PythonProjectView): Pair<String, JsonNode>? {
    // When project.toml gives nothing for pixi.toml, [tool.pixi] in pyproject.toml is tried
    // instead.
    project.here("pixi.toml")?.let { file -> project.toml(file)?.let { return file to it } }
    return project.tool("pixi")?.let { ProjectFiles.join(project.dir, "pyproject.toml") to it }
  }
}
