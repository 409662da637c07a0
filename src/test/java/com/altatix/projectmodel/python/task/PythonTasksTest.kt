/*
 * Checks `PythonTasks.of`, which turns a project's build backend, PyInstaller spec files and
 * dependencies into build tasks. Each task has a command, environment variables, required tools, a
 * source file and line, and a `missing` message when a needed tool is not installed. `tasks`
 * writes the given files plus a minimal `.venv` into a directory, resolves the interpreter for it,
 * and passes only the given file names as the listing. A tool counts as installed when its
 * directory exists under the `.venv` site-packages, which the tests create partway through to
 * change the outcome.
 */
package com.altatix.projectmodel.python.task

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.python.PythonInterpreter
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.projectmodel.python.manager.PythonProjectView
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class PythonTasksTest {
    @TempDir
    lateinit var root: Path

    /**
     * A made-up environment with version 3.12.1 and one file in site-packages, written into every
     * project directory.
     */
    private val venv = mapOf(".venv/pyvenv.cfg" to "version = 3.12.1\n", ".venv/bin/python" to "", ".venv/lib/python3.12/site-packages/x.py" to "")

    /** Lays [files] out in [dir] and gives its tasks, with the interpreter the project resolves to. */
    private fun tasks(dir: String, files: Map<String, String>): List<PythonTask> {
        for ((name, text) in files + venv) {
            Files.createDirectories(root.resolve(dir).resolve(name).parent)
            Files.writeString(root.resolve(dir).resolve(name), text)
        }
        val listing = files.keys.toList()
        // `ProjectFiles` wants paths relative to `root`, so the listing is prefixed with `dir`.
        // `PythonTasks.of` gets the unprefixed listing.
        val project = PythonProjectView(dir, ProjectFiles(root, listing.map { "$dir/$it" }), root, PythonMachine(root))
        return PythonTasks.of(project, PythonInterpreter.resolve(project, null), listing)
    }

    @Test
    fun `the backend builds the project, flit itself where it is declared, and maturin also develops`() {
        val flit = "[build-system]\nrequires = [\"flit_core\"]\nbuild-backend = \"flit_core.buildapi\"\n"
        val declared = tasks("flit", mapOf("uv.lock" to "", "pyproject.toml" to "[project]\nname = \"f\"\n[dependency-groups]\ndev = [\"flit\"]\n$flit"))
        assertEquals(listOf("uv", "run", "flit", "build"), declared.single().command)
        assertEquals(listOf("flit/pyproject.toml", 7, null), declared.single().let { listOf(it.file, it.line, it.missing) })

        // Without flit declared, the generic frontend `python -m build` is used, and its message
        // tells how to add the build package with uv.
        val frontend = tasks("fe", mapOf("uv.lock" to "", "pyproject.toml" to flit)).single()
        assertEquals(listOf("uv", "run", "python", "-m", "build"), frontend.command)
        assertEquals("The build package (what `python -m build` is) is not in the project's environment (.venv): " +
            "add build to the project's dev dependencies, then run `uv sync`.", frontend.missing)
        // A `build` directory in site-packages counts as installed. The files from the call above
        // are still on disk, so the empty map lays out the same project.
        Files.createDirectories(root.resolve("fe/.venv/lib/python3.12/site-packages/build"))
        assertNull(tasks("fe", emptyMap()).single().missing)

        // A maturin backend produces two tasks, build and then develop, and both need cargo. build
        // runs a bare `maturin`, while develop runs the environment's own maturin with
        // `VIRTUAL_ENV` set to that environment.
        val rust = tasks("rs", mapOf("pyproject.toml" to "[build-system]\nbuild-backend = \"maturin\"\n", ".venv/bin/maturin" to ""))
        val (build, develop) = rust
        assertEquals(listOf("maturin", "build", "--release", "--sdist", "--out", "dist"), build.command)
        assertEquals(setOf("cargo"), build.needs.keys)
        assertEquals(listOf("${root.resolve("rs/.venv/bin/maturin")}", "develop"), develop.command)
        assertEquals(listOf(setOf("cargo"), mapOf("VIRTUAL_ENV" to "${root.resolve("rs/.venv")}"), "rs/pyproject.toml", 2),
            listOf(develop.needs.keys, develop.env, develop.file, develop.line))
    }

    @Test
    fun `PyInstaller builds each spec file, else a guessed one-file build, and Nuitka compiles the entry`() {
        val spec = "a = Analysis(['main.py'])\nexe = EXE(a)\n"
        // Only spec files containing `Analysis(` become tasks, so c.spec is skipped. Tasks are
        // ordered by file name, so a.spec comes before b.spec, whatever order the map gives.
        val gui = tasks("gui", mapOf("uv.lock" to "", "b.spec" to spec, "a.spec" to spec, "c.spec" to "x = 1\n", "main.py" to ""))
        assertEquals(listOf("freeze:pyinstaller:a.spec", "freeze:pyinstaller:b.spec"), gui.map { it.id })
        assertEquals(listOf(listOf("uv", "run", "python", "-m", "PyInstaller", "--noconfirm", "a.spec"), "gui/a.spec", 1),
            gui.first().let { listOf(it.command, it.file, it.line) })
        assertEquals("PyInstaller is not in the project's environment (.venv): add pyinstaller to the project's dev dependencies, then run `uv sync`.",
            gui.first().missing)

        Files.createDirectories(root.resolve("cli/.venv/lib/python3.12/site-packages/PyInstaller"))
        // With no spec file, PyInstaller gets a one-file build named after the directory ("cli"),
        // plus `--paths src` because the entry is `src/main.py`. PyInstaller is installed, while
        // Nuitka is only declared, so its message gives the commands to create `.venv` and install
        // from requirements.txt.
        val cli = tasks("cli", mapOf("requirements.txt" to "PyInstaller\nNuitka>=2\n", "src/main.py" to ""))
        val python = root.resolve("cli/.venv/bin/python").toString()
        val (pyinstaller, nuitka) = cli
        assertEquals(listOf(python, "-m", "PyInstaller", "--noconfirm", "--onefile", "--name", "cli", "--paths", "src", "src/main.py"),
            pyinstaller.command)
        assertNull(pyinstaller.missing)
        assertEquals(listOf(python, "-m", "nuitka", "--onefile", "--output-dir=dist", "--output-filename=cli",
            "--assume-yes-for-downloads", "src/main.py"), nuitka.command)
        assertEquals(listOf(mapOf("PYTHONPATH" to "src"), "cli/src/main.py"), listOf(nuitka.env, nuitka.file))
        assertEquals("Nuitka is among the project's dependencies but not installed in the project's environment (.venv) yet: " +
            "run `python3 -m venv .venv && .venv/bin/python -m pip install -r requirements.txt`.", nuitka.missing)

        // Options in the entry file are Nuitka's own; plain pip installs what the project does not declare.
        val own = tasks("own", mapOf("requirements.txt" to "nuitka\n", "main.py" to "# nuitka-project: --onefile\n", "x.spec" to spec))
        val ownPython = root.resolve("own/.venv/bin/python").toString()
        assertEquals(listOf(ownPython, "-m", "nuitka", "main.py"), own.last().command)
        assertEquals("PyInstaller is not in the project's environment (.venv): install it there with `$ownPython -m pip install pyinstaller`.",
            own.first().missing)
    }
}
