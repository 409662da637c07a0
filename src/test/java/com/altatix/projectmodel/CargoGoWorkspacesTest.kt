/*
 * Writes a small tree of Cargo and Go workspaces to disk and checks what ProjectReader makes of
 * it. It covers project order, workspace membership, a member claimed by two workspaces, facts
 * with their lines, the cache of reads, and the cut-off past MAX_MANIFESTS. Each test passes the
 * inventory as a list of relative paths under a fresh temporary folder; the first two also write
 * the files.
 */
package com.altatix.projectmodel

import com.altatix.projectmodel.go.GoFacts
import com.altatix.projectmodel.rust.CargoFacts
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CargoGoWorkspacesTest {
    @TempDir
    lateinit var root: Path

    /**
     * The root's globs match crates/a, crates/skip, crates/inner and crates/inner/b. exclude
     * removes crates/skip, and crates/inner declares its own workspace with member b.
     */
    private val files = mapOf(
        "Cargo.toml" to "[workspace]\nmembers = [\"crates/*\", \"crates/inner/*\"]\nexclude = [\"crates/skip\"]\n",
        "crates/a/Cargo.toml" to "[package]\nname = \"a\"\nversion = \"0.1.0\"\nedition = \"2021\"\nrust-version = \"1.70\"\n",
        "crates/skip/Cargo.toml" to "[package]\nname = \"skip\"\n",
        "crates/inner/Cargo.toml" to "[package]\nname = \"inner\"\n\n[workspace]\nmembers = [\"b\"]\n",
        "crates/inner/b/Cargo.toml" to "[package]\nname = \"b\"\n",
        "go.work" to "go 1.22\n\nuse (\n\t./api\n\t./web\n)\n",
        "api/go.mod" to "module example.com/acme/api\n\ngo 1.22\ntoolchain go1.22.3\n",
        "web/go.mod" to "module example.com/acme/web\n\ngo 1.21\n",
    )

    private fun write() = files.forEach { (path, text) ->
        root.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) }
    }

    @Test
    fun `cargo and go workspaces, a nested workspace's conflict, facts with lines, depth order`() {
        write()
        val model = ProjectReader().read(root, files.keys.toList())

        // Go projects come first here, then Cargo ones by depth: crates/inner/b comes last though
        // its path sorts before crates/skip.
        assertEquals(
            listOf("go:api", "go:web", "cargo:crates/a", "cargo:crates/inner", "cargo:crates/skip", "cargo:crates/inner/b"),
            model.projects.map { it.id },
        )
        // crates/skip belongs to no workspace, and crates/inner is a member of its own workspace
        // together with b.
        assertEquals(
            mapOf(
                "workspace:Cargo.toml" to listOf("cargo:crates/a"),
                "workspace:crates/inner/Cargo.toml" to listOf("cargo:crates/inner", "cargo:crates/inner/b"),
                "workspace:go.work" to listOf("go:api", "go:web"),
            ),
            model.workspaces.associate { it.id to it.members },
        )
        // Both workspaces claim crates/inner/b; the nearer one keeps it, and the root's claim is
        // reported as unowned.
        assertEquals(
            listOf(Unowned("crates/inner/b/Cargo.toml", "Cargo.toml claims it too; the nearer crates/inner/Cargo.toml owns it")),
            model.unowned,
        )

        val api = model.project("go:api")!!
        assertEquals("api", api.name)
        assertEquals(
            listOf("1.22" to 3, "go1.22.3" to 4, "example.com/acme/api" to 1),
            listOf(GoFacts.GO, GoFacts.TOOLCHAIN, GoFacts.MODULE).map { api.facts[it]!!.let { d -> d.value to d.evidence.line } },
        )
        val a = model.project("cargo:crates/a")!!.facts
        assertEquals(Decided("1.70", Evidence("crates/a/Cargo.toml", 5, "rust-version = \"1.70\"")), a[CargoFacts.RUST_VERSION])
        assertEquals("2021" to 4, a[CargoFacts.EDITION]!!.let { it.value to it.evidence.line })
    }

    @Test
    fun `the memo reuses reads of unchanged files and drops a file that left the inventory`() {
        write()
        val reader = ProjectReader()
        val first = reader.read(root, files.keys.toList())
        // Eight files give eight misses on the first read; a second read with nothing changed
        // turns all eight into hits.
        assertEquals(8L, reader.kept.missCount)
        assertEquals(first, reader.read(root, files.keys.toList()))
        assertEquals(8L to 8L, reader.kept.missCount to reader.kept.hitCount)

        // Rewriting one file costs a single new miss, nine in all, and the new module path renames
        // the project to web2.
        Files.writeString(root.resolve("web/go.mod"), "module example.com/acme/web2\n\ngo 1.21\n")
        assertEquals("web2", reader.read(root, files.keys.toList()).project("go:web")!!.name)
        assertEquals(9L, reader.kept.missCount)

        // Leaving the file out of the inventory drops its cached read, leaving 7, and its project
        // disappears.
        val without = reader.read(root, files.keys.toList() - "web/go.mod")
        assertEquals(7, reader.kept.size)
        assertEquals(null, without.project("go:web"))
    }

    @Test
    fun `past MAX_MANIFESTS of one ecosystem, the first manifest cut off is named`() {
        // The range is inclusive, so there is one manifest more than the guard allows; these paths
        // are never written, and the sorted path at index MAX_MANIFESTS is the one reported.
        val inventory = (0..ProjectReader.MAX_MANIFESTS).map { "m$it/go.mod" }
        val model = ProjectReader().read(root, inventory)
        assertEquals(
            listOf(Unowned(inventory.sorted()[ProjectReader.MAX_MANIFESTS], "1 more Go manifests were not read, from this one on: past the guard of 5000")),
            model.unowned,
        )
    }
}
