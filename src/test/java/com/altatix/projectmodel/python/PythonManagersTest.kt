/*
 * Checks how a Python project's package manager is chosen and how its interpreter is resolved,
 * using real files written into a temporary directory. Each case goes through `view`, which writes
 * the files and wraps them in a `PythonProjectView` whose `PythonMachine` has `home` as its home
 * directory and the given variables. `PythonInterpreter.resolve` is then expected to report the
 * manager id, the reason for it, the environment directory and the command that runs Python
 * through that manager. The second test covers precedence among several manager files, the message
 * given when no environment exists yet, and an interpreter picked explicitly or through the shared
 * `PythonInterpreter.choices`.
 */
package com.altatix.projectmodel.python

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.projectmodel.python.manager.PythonProjectView
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class PythonManagersTest {
    @TempDir
    lateinit var root: Path

    /**
     * Lies inside the temp root, so environments that a manager keeps under the user's home, such
     * as Pipenv's `.local/share/virtualenvs`, can be written as ordinary case files under "home/".
     */
    private val home: Path get() = root.resolve("home")

    /** Writes [files] under [root] and views the project at [dir]. */
    private fun view(dir: String, files: Map<String, String>, variables: Map<String, String> = emptyMap()): PythonProjectView {
        // Parent directories are created first because `Files.writeString` does not create them.
        // The `ProjectFiles` listing is exactly the keys of `files`, so only these files are
        // listed for the project.
        for ((name, text) in files) {
            Files.createDirectories(root.resolve(name).parent)
            Files.writeString(root.resolve(name), text)
        }
        return PythonProjectView(dir, ProjectFiles(root, files.keys.toList()), root, PythonMachine(home, variables, mac = false))
    }

    /** An environment at [at] with its interpreter, its version in `pyvenv.cfg`. */
    private fun venv(at: String, version: String = "3.12.1") =
        mapOf("$at/pyvenv.cfg" to "version = $version\n", "$at/bin/python" to "")

    /**
     * One expected outcome per manager. `environment` is relative to `root`, and `run` is the full
     * argv that `resolve` should return.
     */
    private class Case(
        val dir: String, val files: Map<String, String>, val variables: Map<String, String>,
        val manager: String, val why: String, val environment: String, val run: List<String>,
    )

    @Test
    fun `each manager is chosen with its reason, finds its environment and runs through it`() {
        // Matches the last segment of `home`, so case paths that start with `$h/` land in the
        // machine's home.
        val h = "home"
        val none = emptyMap<String, String>()
        // The variables point Poetry, Hatch and conda at directories under home. The conda run
        // names the environment "sci", the `name:` from environment.yml. Pip is the fallback: with
        // no tool to run through, its run is the environment's absolute `bin/python`.
        val cases = listOf(
            Case("uv", mapOf("uv/uv.lock" to "") + venv("uv/.venv"), none,
                "uv", "uv.lock is uv's", "uv/.venv", listOf("uv", "run", "python")),
            Case("poetry", mapOf("poetry/pyproject.toml" to "[tool.poetry]\nname = \"Demo\"\n") + venv("$h/pv/demo-Ab12Cd34-py3.12"),
                mapOf("POETRY_VIRTUALENVS_PATH" to "$root/$h/pv"),
                "poetry", "pyproject.toml configures Poetry ([tool.poetry])", "$h/pv/demo-Ab12Cd34-py3.12", listOf("poetry", "run", "python")),
            Case("pipenv", mapOf("pipenv/Pipfile" to "") + venv("$h/.local/share/virtualenvs/pipenv-x1Y2z3W4"), none,
                "pipenv", "Pipfile is Pipenv's", "$h/.local/share/virtualenvs/pipenv-x1Y2z3W4", listOf("pipenv", "run", "python")),
            Case("pixi", mapOf("pixi/pixi.toml" to "[dependencies]\npython = \"3.11.*\"\n", "pixi/.pixi/envs/default/bin/python" to "",
                "pixi/.pixi/envs/default/conda-meta/history" to "", "pixi/.pixi/envs/default/lib/python3.11/os.py" to ""), none,
                "pixi", "pixi.toml is pixi's", "pixi/.pixi/envs/default", listOf("pixi", "run", "python")),
            Case("pdm", mapOf("pdm/pdm.lock" to "") + venv("pdm/.venv"), none,
                "pdm", "pdm.lock is PDM's", "pdm/.venv", listOf("pdm", "run", "python")),
            Case("hatch", mapOf("hatch/hatch.toml" to "[envs.default]\n") + venv("$h/hd/env/virtual/hatch/Q1w2/hatch"),
                mapOf("HATCH_DATA_DIR" to "$root/$h/hd"),
                "hatch", "hatch.toml is Hatch's", "$h/hd/env/virtual/hatch/Q1w2/hatch", listOf("hatch", "run", "python")),
            Case("conda", mapOf("conda/environment.yml" to "name: sci\ndependencies:\n  - python=3.10\n") + venv("$h/envs/sci"),
                mapOf("CONDA_ENVS_PATH" to "$root/$h/envs"),
                "conda", "environment.yml is conda's", "$h/envs/sci", listOf("conda", "run", "--no-capture-output", "-n", "sci", "python")),
            Case("pip", mapOf("pip/requirements.txt" to "requests\n") + venv("pip/venv"), none,
                "pip", "no tool's lockfile or configuration: pip, from requirements.txt", "pip/venv", listOf("$root/pip/venv/bin/python")),
        )
        // Resolving with no chosen interpreter (`null`). All four fields are compared as one list
        // so a failure shows every field, and `case.dir` names the failing case. A null
        // environment relativizes to "".
        for (case in cases) {
            val resolved = PythonInterpreter.resolve(view(case.dir, case.files, case.variables), null)
            assertEquals(listOf(case.manager, case.why, case.environment, case.run), listOf(resolved.manager.id, resolved.managerWhy,
                root.relativize(resolved.environment ?: root).toString(), resolved.run), case.dir)
        }
        // These views list no files, but the loop above already wrote them to disk. The expected
        // versions match pixi.toml's `python = "3.11.*"` (that environment has no pyvenv.cfg) and
        // uv's pyvenv.cfg.
        assertEquals("3.11", PythonInterpreter.resolve(view("pixi", emptyMap()), null).version.toString())
        assertEquals("3.12.1", PythonInterpreter.resolve(view("uv", emptyMap()), null).version.toString())
    }

    @Test
    fun `a lockfile beats pyproject, the other lockfiles stay as others, and a chosen interpreter wins`() {
        // pyproject.toml declares `[tool.pdm]`, but the uv.lock lockfile wins. Only the other
        // lockfile, Pipfile, is kept in `others`; pyproject.toml is not.
        val both = view("both", mapOf("both/pyproject.toml" to "[tool.pdm]\n", "both/Pipfile" to "", "both/uv.lock" to ""))
        val choice = PythonManagers.of(both)
        assertEquals(listOf("uv", listOf("both/Pipfile")), listOf(choice.manager.id, choice.others.map { it.evidence.file }))
        // With no lockfile of its own, `[tool.pdm]` in pyproject.toml still loses to Pipfile.
        val pyproject = PythonManagers.of(view("pdm2", mapOf("pdm2/pyproject.toml" to "[tool.pdm]\n", "pdm2/Pipfile" to "")))
        assertEquals("pipenv", pyproject.manager.id)

        // Nothing made yet: the manager's sync says how to make it.
        val none = PythonInterpreter.resolve(both, null)
        assertEquals(listOf(null, "uv has not made its environment yet: uv sync"), listOf(none.python, none.why))

        // Called to write `other/env` to disk; the view is used again at the end of the test.
        val other = view("other", venv("other/env", "3.9.2"))
        // An explicit environment directory overrides the detected one. uv still runs it, with
        // `--python` set to that environment's interpreter.
        val chosen = PythonInterpreter.resolve(both, root.resolve("other/env"))
        assertEquals(listOf("your choice for this project", "3.9.2", listOf("uv", "run", "--python", "$root/other/env/bin/python", "python")),
            listOf(chosen.why, chosen.version.toString(), chosen.run))
        // The choices the program holds are asked when no interpreter is handed in.
        PythonInterpreter.choices = PythonChoices { _, dir -> root.resolve("other/env/bin/python").takeIf { dir == "both" } }
        try {
            assertEquals(root.resolve("other/env/bin/python"), PythonInterpreter.resolve(both).python)
            // The choice returns null for "other", so its environment comes from its own
            // `other/env`.
            assertEquals(root.resolve("other/env"), PythonInterpreter.resolve(other).environment)
        } finally {
            // Reset in `finally` so that the global choice cannot leak into other tests, even when
            // an assertion fails.
            PythonInterpreter.choices = PythonChoices.NONE
        }
    }
}
