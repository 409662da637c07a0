/*
 * Checks `PythonScripts.of`, which gathers runnable scripts from pyproject.toml tables,
 * hatch.toml, tox.ini and noxfile.py. Each script carries the argv that runs it, the file and
 * 1-based line it was declared on, a detail and a group. `project` writes every file under `app/`
 * and lists every regular file under the temp root, and `shown` flattens each script into one
 * string so that a whole list compares at once.
 */
package com.altatix.projectmodel.python.script

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.projectmodel.python.manager.PythonProjectView
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PythonScriptsTest {

    @TempDir
    lateinit var root: Path

    private fun project(files: Map<String, String>): PythonProjectView {
        // `trimIndent` strips the raw strings' indentation, and the newline is added so each file
        // ends with one. Line numbers in the expectations count from the first non-blank line.
        files.forEach { (name, text) -> root.resolve("app/$name").apply { parent.createDirectories() }.writeText(text.trimIndent() + "\n") }
        // `use` closes the stream that `Files.walk` opens. Paths are made relative to `root`, like
        // the keys the view expects.
        val all = Files.walk(root).use { paths -> paths.filter(Files::isRegularFile).map { root.relativize(it).toString() }.toList() }
        return PythonProjectView("app", ProjectFiles(root, all), root, PythonMachine(root))
    }

    private fun List<PythonScript>.shown() =
        map { "${it.source} ${it.name}: ${(listOf(it.program) + it.args).joinToString(" ")} @ ${it.file}:${it.line} ${it.detail} ${it.group}" }

    @Test
    fun `every source's scripts with argv, file and line, a repeated argv once`() {
        val view = project(mapOf(
            "pyproject.toml" to """
                [project]
                name = "app"

                [project.scripts]
                serve = "app.cli:serve"

                [tool.poetry.scripts]
                serve = "app.cli:serve"
                migrate = "app.db:migrate"

                [tool.pdm.scripts]
                lint = "ruff check ."

                [tool.hatch.envs.default.scripts]
                cov = "pytest --cov"

                [tool.hatch.envs.docs.scripts]
                build = "mkdocs build"

                [tool.pixi.tasks]
                fmt = "black ."
            """,
            "tox.ini" to """
                [tox]
                envlist = py312, lint

                [testenv:lint]
                description = run linters
                commands = ruff check .
            """,
            "noxfile.py" to """
                import nox

                @nox.session
                def tests(session):
                    session.run("pytest")
            """,
        ))
        // Poetry's `serve` has the same argv as the `[project.scripts]` entry, so it appears only
        // once. An entry-point script runs by its own name, with the module path as its detail.
        // Hatch names a non-default environment in the argv ("docs:build") and in the group. A tox
        // env named in `envlist` takes that line (2), but one with a `[testenv:...]` section takes
        // the header line (4) and its description. A nox session takes the line of its `def`.
        assertEquals(
            listOf(
                "project serve: serve @ app/pyproject.toml:5 app.cli:serve null",
                "poetry migrate: migrate @ app/pyproject.toml:9 app.db:migrate null",
                "pdm lint: pdm run lint @ app/pyproject.toml:12 ruff check . null",
                "hatch cov: hatch run cov @ app/pyproject.toml:15 pytest --cov default",
                "hatch build: hatch run docs:build @ app/pyproject.toml:18 mkdocs build docs",
                "pixi fmt: pixi run fmt @ app/pyproject.toml:21 black . null",
                "tox py312: tox -e py312 @ app/tox.ini:2 null null",
                "tox lint: tox -e lint @ app/tox.ini:4 run linters null",
                "nox tests: nox -s tests @ app/noxfile.py:4 null null",
            ),
            PythonScripts.of(view).shown(),
        )
    }

    @Test
    fun `PDM table forms and settings entry, hatch toml replacing pyproject envs`() {
        val view = project(mapOf(
            "pyproject.toml" to """
                [tool.pdm.scripts]
                _ = { env_file = ".env" }
                start = { cmd = ["flask", "run"], help = "serve locally" }
                both = { shell = "pytest && ruff" }
                entry = { call = "app:main" }
                all = { composite = ["start", "both"] }

                [tool.hatch.envs.default.scripts]
                replaced = "never"
            """,
            "hatch.toml" to """
                [envs.default.scripts]
                check = ["ruff .", "mypy ."]
                [envs.test.scripts]
                unit = "pytest"
            """,
        ))
        // PDM's `_` settings entry produces no script. `cmd` lists are joined with spaces, `help`
        // becomes the detail, and a composite reads "runs start, both". The hatch.toml
        // environments replace pyproject's, so "replaced" is missing, and a list of hatch commands
        // is joined with "; ".
        assertEquals(
            listOf(
                "pdm start: pdm run start @ app/pyproject.toml:3 serve locally null",
                "pdm both: pdm run both @ app/pyproject.toml:4 pytest && ruff null",
                "pdm entry: pdm run entry @ app/pyproject.toml:5 app:main null",
                "pdm all: pdm run all @ app/pyproject.toml:6 runs start, both null",
                "hatch check: hatch run check @ app/hatch.toml:2 ruff .; mypy . default",
                "hatch unit: hatch run test:unit @ app/hatch.toml:4 pytest test",
            ),
            PythonScripts.of(view).shown(),
        )
        // A hatch.toml holding no environments leaves them to pyproject.toml.
        root.resolve("app/hatch.toml").writeText("[build]\ndirectory = \"out\"\n")
        assertEquals(listOf("hatch replaced: hatch run replaced @ app/pyproject.toml:9 never default"), HatchScripts().read(view, emptySet()).shown())
    }

    @Test
    fun `tox env_list factor groups and nox name argument`() {
        val view = project(mapOf(
            "tox.ini" to """
                [tox]
                env_list =
                    py{311,312}-django
                    docs
                [testenv:docs]
                description = build docs
            """,
            "noxfile.py" to """
                import nox

                @nox.session(python=["3.11"], name="test-all")
                def tests(session):
                    pass

                @nox.session()
                def lint(session):
                    pass

                @other.session
                def skipped(session):
                    pass

                def helper():
                    pass
            """,
        ))
        // The factor group `py{311,312}-django` expands into two envs, both on the `env_list`
        // line. A nox `name=` replaces the function name, `@nox.session()` with parentheses still
        // counts, and functions under `@other.session` or with no decorator are skipped.
        assertEquals(
            listOf(
                "tox py311-django: tox -e py311-django @ app/tox.ini:2 null null",
                "tox py312-django: tox -e py312-django @ app/tox.ini:2 null null",
                "tox docs: tox -e docs @ app/tox.ini:5 build docs null",
                "nox test-all: nox -s test-all @ app/noxfile.py:4 null null",
                "nox lint: nox -s lint @ app/noxfile.py:8 null null",
            ),
            PythonScripts.of(view).shown(),
        )
    }
}
