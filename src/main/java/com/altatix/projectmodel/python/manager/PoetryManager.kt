package com.altatix.projectmodel.python.manager

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.version.PoetryRange
import com.altatix.projectmodel.version.VersionRange

/**
 * Poetry: `poetry.lock`, `[tool.poetry]` in pyproject. Its environment is the project's `.venv`,
 * else one of Poetry's virtualenvs named after the project.
 */
internal class PoetryManager : PythonManager {
  override val id = "poetry"
  override val label = "Poetry"
  override val install = listOf("pipx", "install", "poetry")

  override fun detect(project: PythonProjectView): Decided<String>? {
    project.here("poetry.lock")?.let {
      return Decided(id, Evidence(it, null, "poetry.lock is Poetry's"))
    }
    if (project.tool("poetry") != null) {
      return Decided(
        id,
        Evidence(
          ProjectFiles.join(project.dir, "pyproject.toml"),
          null,
          "pyproject.toml configures Poetry ([tool.poetry])",
        ),
      )
    }
    return null
  }

  override fun environments(project: PythonProjectView): List<EnvironmentCandidate> {
    val machine = project.machine
    // Poetry names its virtualenvs `<name>-<hash>-py<version>`, the name lowercased and sanitised.
    val name =
      listOf(project.tool("poetry")?.path("name"), project.pyproject?.path("project")?.path("name"))
        .firstNotNullOfOrNull { node -> node?.takeIf { it.isString }?.asString() }
        ?.lowercase()
        ?.replace(UNSAFE, "_")
        ?.take(42)
    val virtualenvs =
      machine.variable("POETRY_VIRTUALENVS_PATH")?.let(machine::path)
        ?: (machine.variable("POETRY_CACHE_DIR")?.let(machine::path) ?: cache(machine)).resolve("virtualenvs")
    val stored =
      name?.let { named ->
        machine
          .folders(virtualenvs)
          .filter { it.fileName.toString().startsWith("$named-") }
          .map { EnvironmentCandidate(it, "Poetry's virtualenv ${it.fileName} for $named") }
      }.orEmpty()
    return listOf(EnvironmentCandidate(project.folder.resolve(".venv"), "Poetry's .venv in the project")) + stored
  }

  override fun run(project: PythonProjectView) = listOf("poetry", "run")

  override fun sync(project: PythonProjectView) = PythonSync(listOf("poetry", "install"))

  override fun pins(project: PythonProjectView): List<Decided<VersionRange>> {
    val python =
      project.tool("poetry")?.path("dependencies")?.path("python")?.takeIf { it.isString }?.asString()
        ?: return emptyList()
    return listOf(
      Decided(
        PoetryRange.parse(python),
        Evidence(
          ProjectFiles.join(project.dir, "pyproject.toml"),
          null,
          "python in [tool.poetry.dependencies]",
        ),
      )
    )
  }

  // Poetry's cache folder, where platformdirs puts it.
  private fun cache(machine: PythonMachine) =
    when {
      machine.mac -> machine.home.resolve("Library/Caches/pypoetry")
      else -> (machine.variable("XDG_CACHE_HOME")?.let(machine::path) ?: machine.home.resolve(".cache")).resolve("pypoetry")
    }

  private companion object {
    val UNSAFE = Regex("[ \$`!*@\"\\\\\r\n\t]")
  }
}
