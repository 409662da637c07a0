/*
 * Tells whether a folder is a Pipenv project, where its environment may sit, which commands run
 * and sync it, and what Python its Pipfile asks for. Each method reads the PythonProjectView it is
 * given and keeps no state, so they can be called in any order.
 */
package com.altatix.projectmodel.python.manager

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.version.PythonRange
import com.altatix.projectmodel.version.VersionRange

/**
 * Pipenv: a `Pipfile` or `Pipfile.lock`. Its environment is the project's `.venv`, else one of
 * its virtualenvs named after the folder.
 */
internal class PipenvManager : PythonManager {
  override val id = "pipenv"
  override val label = "Pipenv"
  override val install = listOf("pipx", "install", "pipenv")

  override fun detect(project: PythonProjectView): Decided<String>? =
    (project.here("Pipfile") ?: project.here("Pipfile.lock"))?.let {
      Decided(id, Evidence(it, null, "${it.substringAfterLast('/')} is Pipenv's"))
    }

  override fun environments(project: PythonProjectView): List<EnvironmentCandidate> {
    val machine = project.machine
    // With no folder name, no stored virtualenv is kept; otherwise the prefix would be a bare "-",
    // which many unrelated folders could match.
    val name = project.folder.fileName?.toString().orEmpty()
    // WORKON_HOME replaces the default folder under the home directory.
    val virtualenvs =
      machine.variable("WORKON_HOME")?.let(machine::path) ?: machine.home.resolve(".local/share/virtualenvs")
    val stored =
      machine
        .folders(virtualenvs)
        .filter { name.isNotEmpty() && it.fileName.toString().startsWith("$name-") }
        .map { EnvironmentCandidate(it, "Pipenv's virtualenv ${it.fileName} for $name") }
    // The project's own .venv is always listed first, ahead of any stored virtualenv.
    return listOf(EnvironmentCandidate(project.folder.resolve(".venv"), "Pipenv's .venv in the project")) + stored
  }

  override fun run(project: PythonProjectView) = listOf("pipenv", "run")

  override fun sync(project: PythonProjectView) = PythonSync(listOf("pipenv", "install"))

  override fun pins(project: PythonProjectView): List<Decided<VersionRange>> {
    val pipfile = project.here("Pipfile") ?: return emptyList()
    val version =
      project.toml(pipfile)?.path("requires")?.path("python_version")?.takeIf { it.isString }?.asString()
        ?: return emptyList()
    return listOf(
      Decided(
        PythonRange.parse("==" + version.removeSuffix(".*") + ".*"),
        Evidence(pipfile, null, "python_version in the Pipfile's [requires]"),
      )
    )
  }
}
