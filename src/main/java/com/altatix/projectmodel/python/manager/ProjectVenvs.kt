package com.altatix.projectmodel.python.manager

/** The environments plain pip and pip-tools use: a `.venv`, `venv` or `env` in the project's folder. */
internal object ProjectVenvs {
  /**
   * Candidates come out in this order, .venv first, existing or not.
   */
  private val NAMES = listOf(".venv", "venv", "env")

  fun near(project: PythonProjectView): List<EnvironmentCandidate> =
    NAMES.map { EnvironmentCandidate(project.folder.resolve(it), "a $it in the project") }
}
