/*
 * Recognises pip-tools from requirements.in and produces a shell script. The script builds .venv,
 * installs pip-tools into it, compiles requirements.txt when that file is missing, and then syncs
 * the environment to requirements.txt.
 */
package com.altatix.projectmodel.python.manager

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence

/**
 * pip-tools: `pip-compile` turns `requirements.in` (what you want)
 * into `requirements.txt` (what you get), and `pip-sync` makes an
 * environment exactly that file.
 */
internal class PipToolsManager : PythonManager {
  override val id = "pip-tools"
  override val label = "pip-tools"
  override val program = "pip-sync"
  override val install = listOf("pipx", "install", "pip-tools")

  override fun detect(project: PythonProjectView): Decided<String>? =
    project.here("requirements.in")?.let {
      Decided(id, Evidence(it, null, "requirements.in is pip-compile's"))
    }

  override fun environments(project: PythonProjectView) = ProjectVenvs.near(project)

  override fun run(project: PythonProjectView) = emptyList<String>()

  override fun sync(project: PythonProjectView): PythonSync {
    // An existing requirements.txt is used untouched. The trailing newline keeps the compile
    // command on its own line before pip-sync.
    val compile =
      if (project.here("requirements.txt") != null) ""
      else ".venv/bin/pip-compile requirements.in\n"
    return PythonSync(
      script =
        "python3 -m venv .venv\n" +
          ".venv/bin/python -m pip install pip-tools\n" +
          "$compile.venv/bin/pip-sync requirements.txt"
    )
  }
}
