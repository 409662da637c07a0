/*
 * Checks that ProjectReader groups Node packages into workspaces from all three declaration forms.
 * These are the package.json array, the package.json object with a packages list, and
 * pnpm-workspace.yaml, each with "!" exclusions. It also checks the manager fact each project
 * gets. The files are written to disk and their paths passed as the listing, and the whole model
 * is read once.
 */
package com.altatix.projectmodel.node

import com.altatix.projectmodel.ProjectReader
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NodeWorkspacesTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `package json workspaces in both forms and pnpm-workspace yaml, exclusions, members and the manager fact`() {
        // Three separate workspace roots are declared: the root, obj and pn.
        val files = mapOf(
            "package.json" to """
                {
                  "name": "mono",
                  "workspaces": ["packages/*", "!packages/skip"],
                  "packageManager": "yarn@4.1.0"
                }
            """.trimIndent(),
            "packages/a/package.json" to """{ "name": "a" }""",
            "packages/skip/package.json" to """{ "name": "skip" }""",
            "obj/package.json" to """{ "workspaces": { "packages": ["libs/*"] } }""",
            "obj/pnpm-lock.yaml" to "lockfileVersion: '9.0'\n",
            "obj/libs/x/package.json" to """{ "name": "x" }""",
            "pn/package.json" to """{ "name": "pn" }""",
            "pn/pnpm-workspace.yaml" to "packages:\n  - 'apps/*'\n  - '!apps/old'\n",
            "pn/apps/web/package.json" to """{ "name": "web" }""",
            "pn/apps/old/package.json" to """{ "name": "old" }""",
        )
        files.forEach { (path, text) -> root.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) } }

        val model = ProjectReader().read(root, files.keys.toList())

        // A workspace's id is "workspace:" plus its manifest. The root project comes first among
        // its members, and the root folder shows as "node:.".
        assertEquals(
            mapOf(
                "workspace:package.json" to listOf("node:.", "node:packages/a"),
                "workspace:obj/package.json" to listOf("node:obj", "node:obj/libs/x"),
                "workspace:pn/package.json" to listOf("node:pn", "node:pn/apps/web"),
            ),
            model.workspaces.associate { it.id to it.members },
        )
        // Excluded packages are still read as projects but belong to no workspace.
        assertEquals(null, model.project("node:packages/skip")!!.workspace)
        assertEquals(null, model.project("node:pn/apps/old")!!.workspace)
        assertEquals("mono", model.project("node:.")?.name)

        // Declared, from the nearest lockfile, and npm when neither says.
        val manager = { id: String -> model.project(id)!!.facts[NodeFacts.MANAGER]!! }
        assertEquals(listOf("yarn", "package.json", 4), manager("node:.").let { listOf(it.value, it.evidence.file, it.evidence.line) })
        // A member without its own declaration takes the manager from the nearest lockfile upward,
        // here obj/pnpm-lock.yaml.
        assertEquals(listOf("pnpm", "obj/pnpm-lock.yaml"), manager("node:obj/libs/x").let { listOf(it.value, it.evidence.file) })
        // pn has neither a declaration nor a lockfile, so the manager is npm with no evidence
        // file.
        assertEquals(listOf("npm", null), manager("node:pn/apps/web").let { listOf(it.value, it.evidence.file) })
    }
}
