/*
 * Checks that PythonDependencies.declared gathers dependency names from every manifest kind in one
 * project and normalises them, and that has matches against the result. The files are written to
 * disk and their paths passed as the listing, through a PythonProjectView rooted at the temporary
 * folder.
 */
package com.altatix.projectmodel.python

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.projectmodel.python.manager.PythonProjectView
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class PythonDependenciesTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `every manifest's declared names are gathered and normalised`() {
        // Names must lose extras, markers and version specifiers, be lowercased, and have "_" and
        // "." turned into "-". "Requests[socks]>=2" becomes requests and "zope.interface" becomes
        // zope-interface.
        val files = mapOf(
            "pyproject.toml" to """
                [project]
                dependencies = ["Requests[socks]>=2", "python_dotenv ; python_version < '3.12'"]
                [project.optional-dependencies]
                docs = ["Sphinx"]
                [dependency-groups]
                test = ["pytest"]
                [tool.uv]
                dev-dependencies = ["ruff"]
                [tool.poetry.dependencies]
                python = "^3.11"
                click = "^8"
                [tool.poetry.group.lint.dependencies]
                mypy = "*"
                [tool.pdm.dev-dependencies]
                lint = ["black"]
                [tool.hatch.envs.default]
                dependencies = ["coverage"]
                extra-dependencies = ["hypothesis"]
                [tool.pixi.dependencies]
                numpy = ">=1.26"
                [tool.pixi.feature.gpu.pypi-dependencies]
                torch = "*"
            """.trimIndent(),
            "Pipfile" to "[packages]\nflask = \"*\"\n[dev-packages]\n\"Flask.Testing\" = \"*\"\n",
            "setup.cfg" to "[options]\ninstall_requires =\n    attrs>=22\n    zope.interface\n[options.extras_require]\nyaml = PyYAML\n",
            "environment.yml" to "dependencies:\n  - scipy=1.11\n  - pip:\n    - httpx\n",
            "requirements.txt" to "# pinned\nuvicorn==0.30\n-r requirements/dev.in\n",
            "requirements/dev.in" to "Django\n",
            "docs/requirements.txt" to "not-read\n",
        )
        for ((name, text) in files) {
            Files.createDirectories(root.resolve(name).parent)
            Files.writeString(root.resolve(name), text)
        }
        val project = PythonProjectView("", ProjectFiles(root, files.keys.toList()), root, PythonMachine(root))
        val declared = PythonDependencies.declared(project, files.keys.toList())
        // Poetry's "python" key is kept as a name like any other. Pipfile's quoted "Flask.Testing"
        // becomes flask-testing.
        assertEquals(
            setOf("requests", "python-dotenv", "sphinx", "pytest", "ruff", "python", "click", "mypy", "black", "coverage",
                "hypothesis", "numpy", "torch", "flask", "flask-testing", "attrs", "zope-interface", "pyyaml", "scipy",
                "httpx", "uvicorn", "django"),
            declared,
        )
        // The queried name is normalised too, so "Python.Dotenv" matches python-dotenv.
        assertTrue(PythonDependencies.has(declared, "Python.Dotenv"))
    }
}
