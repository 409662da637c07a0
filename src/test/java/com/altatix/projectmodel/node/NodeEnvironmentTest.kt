/*
 * Checks how EnvironmentReader and NodeManagers pick the Node version, the package manager, the
 * install folder and lockfile conflicts for Node and TypeScript projects. Files are written under
 * root. Their relative paths form the listing passed to read, which describes a project of the
 * given kind in the given folder with its package.json. The last test calls NodeManagers directly
 * with an empty listing, so its answers come from the files on disk.
 */
package com.altatix.projectmodel.node

import com.altatix.client.response.EnvironmentResponse
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.TestMachine
import com.altatix.projectmodel.environment.EnvProject
import com.altatix.projectmodel.environment.EnvironmentReader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NodeEnvironmentTest {
    @TempDir
    lateinit var root: Path

    /**
     * Each file is written under root with its folders, and the relative paths come back in order
     * to serve as the listing.
     */
    private fun write(vararg files: Pair<String, String>): List<String> = files.map { (path, text) ->
        root.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) }
        path
    }

    /**
     * The project id is kind and folder joined by a colon, for example "typescript:app".
     */
    private fun read(machine: TestMachine, kind: String, dir: String, files: List<String>): EnvironmentResponse =
        runBlocking {
            EnvironmentReader(machine).read(root, files, EnvProject("$kind:$dir", kind, dir, ProjectFiles.join(dir, "package.json")), emptyMap())!!
        }

    @Test
    fun `pinned node, declared manager, packages missing in the lockfile's folder, TypeScript`() {
        val files = write(
            ".nvmrc" to "v20\n",
            "pnpm-lock.yaml" to "lockfileVersion: '9.0'\n",
            "app/package.json" to """
                {
                  "name": "app",
                  "packageManager": "pnpm@9.1.0",
                  "engines": { "node": ">=18" },
                  "devDependencies": { "typescript": "^5.4.0" }
                }
            """.trimIndent(),
        )
        // corepack is on the machine, but pnpm itself is not.
        val machine = TestMachine(
            listOf(TestMachine.install("node", "18.19.0"), TestMachine.install("node", "20.11.1")),
            programs = setOf("corepack"),
        )
        val env = read(machine, "typescript", "app", files)
        val facets = env.facets.associateBy { it.id }
        val checks = env.checks.associateBy { it.key }

        // .nvmrc above the project beats engines.node.
        assertEquals(listOf("20.11.1", "20", "ready", ".nvmrc", 1), facets.getValue("node").let { listOf(it.version, it.configured, it.state, it.file, it.line) })
        assertEquals("/opt/node-20.11.1", env.choice?.used)
        assertEquals("ready", checks.getValue("node").status)
        // pnpm 9.1.0 is declared but not installed. Because corepack is present, the fix is
        // "corepack enable".
        assertEquals(listOf("pnpm", "9.1.0", "missing", "app/package.json", 3), facets.getValue("manager").let { listOf(it.label, it.version, it.state, it.file, it.line) })
        assertEquals("corepack enable", checks.getValue("manager").fix?.command)
        // The install runs where the lockfile is.
        val packages = checks.getValue("packages")
        // The lockfile is at the root, so the install runs with chdir ".", not in app.
        assertEquals(listOf("missing", "pnpm install", "."), listOf(packages.status, packages.fix?.command, packages.fix?.runConfig?.chdir))
        assertEquals("^5.4.0", facets.getValue("typescript").version)
        // With a single lockfile there is no lockfiles check.
        assertNull(checks["lockfiles"])
    }

    @Test
    fun `engines mismatch, two lockfiles, manager not installed, lockfile changed after the install`() {
        // engines asks for ^22, two lockfiles disagree, and node_modules/.yarn-state.yml stands
        // for the last install.
        val files = write(
            "package.json" to """
                {
                  "engines": { "node": "^22" },
                  "dependencies": { "left-pad": "1.3.0" }
                }
            """.trimIndent(),
            "yarn.lock" to "# yarn\n",
            "package-lock.json" to "{}",
            "node_modules/.yarn-state.yml" to "# state\n",
        )
        // The install marker is dated 1,000,000 ms and yarn.lock 2,000,000 ms, so the lockfile
        // changed after the install.
        Files.setLastModifiedTime(root.resolve("node_modules/.yarn-state.yml"), FileTime.fromMillis(1_000_000))
        Files.setLastModifiedTime(root.resolve("yarn.lock"), FileTime.fromMillis(2_000_000))

        val env = read(TestMachine(listOf(TestMachine.install("node", "20.11.1"))), "node", "", files)
        val checks = env.checks.associateBy { it.key }

        val node = checks.getValue("node")
        assertEquals(listOf("mismatched", "weakens", "package.json", 2), listOf(node.status, node.impact, node.file, node.line))
        assertEquals("mismatched", env.facets.single { it.id == "node" }.state)
        // yarn.lock comes first; package-lock.json disagrees.
        assertEquals("npm install -g yarn", checks.getValue("manager").fix?.command)
        assertEquals("mismatched", env.facets.single { it.id == "manager" }.state)
        assertEquals("yarn.lock", checks.getValue("lockfiles").file)
        // The conflict is reported on yarn.lock, and its sentence names the other lockfile.
        assertEquals(true, checks.getValue("lockfiles").sentence.contains("package-lock.json"))
        val packages = checks.getValue("packages")
        // The newer lockfile makes packages mismatched, pointing at yarn.lock.
        assertEquals(listOf("mismatched", "yarn.lock"), listOf(packages.status, packages.file))

        // Without any install, node is missing.
        assertEquals("missing", read(TestMachine(), "node", "", files).checks.single { it.key == "node" }.status)
    }

    @Test
    fun `packageManager beats a lockfile, which beats npm, and the nearest lockfile upward`() {
        // The root has yarn.lock, sub declares pnpm, a has package-lock.json, and empty holds
        // nothing that names a manager.
        write(
            "yarn.lock" to "",
            "sub/package.json" to """{ "packageManager": "pnpm@8.15.0" }""",
            "a/package-lock.json" to "{}",
            "empty/.keep" to "",
        )
        // The listing is empty, so every expected answer below depends on what is found on disk.
        val files = ProjectFiles(root, emptyList())

        // A declared packageManager wins, and the root yarn.lock is kept as a disagreeing source.
        val declared = NodeManagers.resolve("sub", files)
        assertEquals("pnpm", declared.value)
        assertEquals(listOf("yarn"), declared.disagreeing.map { it.value })
        // "other" has no package.json, so the nearest lockfile upward, the root yarn.lock,
        // decides. Its folder is the root, given as "".
        assertEquals("yarn", NodeManagers.manager("other", files))
        assertEquals("", NodeManagers.installDir("other", files))
        // For a/b the nearest lockfile is a/package-lock.json, so the manager is npm and installs
        // run in a.
        assertEquals("npm", NodeManagers.manager("a/b", files))
        assertEquals("a", NodeManagers.installDir("a/b", files))

        // Rooted at the empty folder, nothing is found: npm is the default, with no evidence file,
        // and the install folder is the project's own folder.
        val bare = ProjectFiles(root.resolve("empty"), emptyList())
        assertEquals("npm", NodeManagers.manager("", bare))
        assertNull(NodeManagers.resolve("", bare).chosen.evidence.file)
        assertEquals("x", NodeManagers.installDir("x", bare))
    }
}
