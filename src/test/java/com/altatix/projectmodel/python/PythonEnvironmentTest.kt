/*
 * Checks the Python facets and checks that EnvironmentReader reports: the interpreter pin and its
 * source, the package manager, the made environment, the build backend, the type checker, and the
 * offer to pin a chosen interpreter. read writes the given files under root/dir and lists them
 * with the dir prefix. Passing an empty map rereads a folder that already exists. Two interpreters
 * are installed unless a test passes its own machine.
 */
package com.altatix.projectmodel.python

import com.altatix.client.response.EnvironmentResponse
import com.altatix.projectmodel.TestMachine
import com.altatix.projectmodel.environment.EnvProject
import com.altatix.projectmodel.environment.EnvironmentReader
import com.altatix.projectmodel.machine.Machine
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime

class PythonEnvironmentTest {
    @TempDir
    lateinit var root: Path

    /**
     * 3.12.4 and 3.11.9 are the versions every pin in this class is matched against.
     */
    private val installs = listOf(TestMachine.install("python", "3.12.4"), TestMachine.install("python", "3.11.9"))

    /**
     * The project id is the folder name, and the manifest is always "pyproject.toml".
     */
    private fun read(
        dir: String,
        files: Map<String, String>,
        machine: Machine = TestMachine(installs),
        chosen: Map<String, String> = emptyMap(),
    ): EnvironmentResponse = runBlocking {
        val folder = root.resolve(dir)
        for ((name, text) in files) {
            Files.createDirectories(folder.resolve(name).parent)
            Files.writeString(folder.resolve(name), text)
        }
        val listing = files.keys.map { if (dir.isEmpty()) it else "$dir/$it" }
        EnvironmentReader(machine).read(root, listing, EnvProject(dir, "python", dir, "pyproject.toml"), chosen)!!
    }

    @Test
    fun `the python pin comes from the pin file, the tool-versions, the manager, then requires-python`() {
        val requires = "[project]\nname = \"p\"\nrequires-python = \">=3.13\"\n"
        // dir, files -> configured, file, line, status of the python check
        val cases = listOf(
            Triple("a", mapOf(".python-version" to "3.11\n", "pyproject.toml" to requires), listOf("3.11", "a/.python-version", 1, "ready")),
            Triple("b", mapOf(".tool-versions" to "python 3.10.2\n", "pyproject.toml" to requires), listOf("3.10.2", "b/.tool-versions", 1, "mismatched")),
            Triple("c", mapOf("Pipfile" to "[requires]\npython_version = \"3.11\"\n", "pyproject.toml" to requires), listOf("==3.11.*", "c/Pipfile", null, "ready")),
            Triple("d", mapOf("requirements.txt" to "requests\n", "pyproject.toml" to requires), listOf(">=3.13", "d/pyproject.toml", 3, "mismatched")),
        )
        // Case a's 3.11 is met by 3.11.9. Case b's 3.10.2 is not installed, and asdf gives the
        // fix. Case c's Pipfile "3.11" is shown as "==3.11.*" with no line. Case d has only
        // requires-python, which nothing installed meets.
        for ((dir, files, expected) in cases) {
            val env = read(dir, files, TestMachine(installs, programs = setOf("asdf")))
            val facet = env.facets.first { it.id == "python" }
            // dir is passed as the failure message, so a failure names its case.
            assertEquals(expected.take(3), listOf(facet.configured, facet.file, facet.line), dir)
            val check = env.checks.first { it.key == "python" }
            assertEquals(expected[3], check.status, dir)
            if (dir == "b") assertEquals("asdf install", check.fix?.command)
            if (dir == "a") assertEquals("3.11.9", facet.version)
        }
    }

    @Test
    fun `the manager, the environment, the backend and the checker each show a facet and a check`() {
        val pyproject = "[project]\nname = \"p\"\n\n[build-system]\nrequires = [\"hatchling\"]\nbuild-backend = \"hatchling.build\"\n"
        // Pipfile makes Pipenv the manager. pipenv is not on this machine, so the fix installs it
        // with pipx.
        val pipenv = read("pipenv", mapOf("Pipfile" to "[packages]\nrequests = \"*\"\n", "pyproject.toml" to pyproject))
        val manager = pipenv.checks.first { it.key == "manager" }
        assertEquals(listOf("missing", "pipx install pipenv"), listOf(manager.status, manager.fix?.command))
        assertEquals(listOf("Pipenv", "missing", "pipenv/Pipfile"), pipenv.facets.first { it.id == "manager" }.let { listOf(it.label, it.state, it.file) })
        // No environment has been made yet, so the check is missing with "pipenv install" as the
        // fix, and the facet has no version.
        val made = pipenv.checks.first { it.key == "environment" }
        assertEquals(listOf("missing", "pipenv install"), listOf(made.status, made.fix?.command))
        assertNull(pipenv.facets.first { it.id == "environment" }.version)
        val backend = pipenv.facets.first { it.id == "backend" }
        assertEquals(listOf("hatchling", "pipenv/pyproject.toml", 6), listOf(backend.label, backend.file, backend.line))
        // The backend's source text must start with "builds with " and end with "-m build".
        assertTrue(backend.source!!.startsWith("builds with ") && backend.source!!.endsWith("-m build"), backend.source)
        val checker = pipenv.checks.first { it.key == "checker" }
        // No type checker is found, and the fix points to the "languages" settings.
        assertEquals(listOf("missing", "languages"), listOf(checker.status, checker.fix?.settings))

        // A made uv environment, pyright in it, and a backend this does not know.
        val uv = mapOf(
            "uv.lock" to "version = 1\n",
            "pyproject.toml" to "[build-system]\nbuild-backend = \"scikit_build_core.build\"\n",
            ".venv/pyvenv.cfg" to "version = 3.12.4\n",
            ".venv/bin/python" to "",
            ".venv/bin/pyright" to "",
        )
        // uv is on this machine.
        val machine = TestMachine(installs, programs = setOf("uv"))
        // This first read only writes the files; its result is ignored.
        read("uv", uv, machine)
        // write leaves files without the execute bit, so pyright must be made executable before it
        // counts as installed.
        root.resolve("uv/.venv/bin/pyright").toFile().setExecutable(true)
        // Setting uv.lock a minute into the past makes it older than the .venv just written.
        Files.setLastModifiedTime(root.resolve("uv/uv.lock"), FileTime.fromMillis(System.currentTimeMillis() - 60_000))
        val again = read("uv", emptyMap(), machine)
        assertEquals("ready", again.checks.first { it.key == "environment" }.status)
        assertEquals(listOf("made", "ready"), again.facets.first { it.id == "environment" }.let { listOf(it.version, it.state) })
        assertEquals("ready", again.checks.first { it.key == "manager" }.status)
        assertEquals("3.12.4", again.facets.first { it.id == "python" }.version)
        // A backend the code does not know is shown by its raw module name.
        assertEquals(listOf("scikit_build_core.build", "installed"),
            listOf(again.facets.first { it.id == "backend" }.label, again.facets.first { it.id == "checker" }.version))
        // The lockfile changed after the environment was made.
        Files.setLastModifiedTime(root.resolve("uv/uv.lock"), FileTime.fromMillis(System.currentTimeMillis() + 60_000))
        // A lockfile newer than the environment makes it mismatched, pointing at uv/uv.lock with
        // "uv sync" as the fix.
        val stale = read("uv", emptyMap(), machine).checks.first { it.key == "environment" }
        assertEquals(listOf("mismatched", "uv/uv.lock", "uv sync"), listOf(stale.status, stale.file, stale.fix?.command))
    }

    @Test
    fun `the chosen interpreter is offered as the pin unless the pin file holds its line`() {
        // The user picks the 3.11.9 interpreter.
        val chosen = mapOf("python" to "/opt/python-3.11.9")
        // With no pin file, the offer is to write "3.11" into o/.python-version, with nothing
        // existing.
        val offer = read("o", mapOf("requirements.txt" to "requests\n"), chosen = chosen).choice!!.pinOffer!!
        assertEquals(listOf("o/.python-version", "3.11", null), listOf(offer.file, offer.line, offer.existing))
        // A pin file holding 3.12 is reported as the existing value the offer would replace.
        val older = read("q", mapOf(".python-version" to "3.12\n"), chosen = chosen).choice!!.pinOffer!!
        assertEquals("3.12", older.existing)
        // When the pin file already holds 3.11, there is no offer.
        assertNull(read("r", mapOf(".python-version" to "3.11\n"), chosen = chosen).choice!!.pinOffer)
    }
}
