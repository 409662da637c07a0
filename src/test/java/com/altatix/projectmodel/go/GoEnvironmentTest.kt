/*
 * Drives EnvironmentReader over a Go module in a temporary folder and checks the go toolchain
 * check and facet against the go directive, a terminal GOROOT check, and the check for a generated
 * package that is imported but git-ignored. Each write also records its path in files, which read
 * hands to the reader as the project's file list. A read therefore sees only what was written
 * before it, which is how the Makefile changes the last fix.
 */
package com.altatix.projectmodel.go

import com.altatix.client.response.EnvironmentResponse
import com.altatix.projectmodel.TestMachine
import com.altatix.projectmodel.environment.EnvProject
import com.altatix.projectmodel.environment.EnvironmentReader
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GoEnvironmentTest {
    @TempDir
    lateinit var root: Path

    /**
     * Paths given to write, in order. A folder made with createDirectories alone, like nogo, is
     * not listed here.
     */
    private val files = mutableListOf<String>()

    private fun write(path: String, text: String) {
        // Creates any missing parent folders before writing.
        root.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) }
        files += path
    }

    private fun read(machine: TestMachine): EnvironmentResponse = runBlocking {
        // The project is go:., described by go.mod, with no toolchains chosen; the test expects an
        // answer.
        EnvironmentReader(machine).read(root, files, EnvProject("go:.", "go", "", "go.mod"), emptyMap())!!
    }

    @Test
    fun `go against the go directive, GOROOT without go, a git-ignored generated package`() {
        write("go.mod", "module example.com/m\n\ngo 1.22\n")
        write("main.go", "package main\n\nimport \"example.com/m/gen/api\"\n\nfunc main() { api.Run() }\n")
        write(".gitignore", "gen/\n")
        // An empty folder, used later as a GOROOT that holds no go.
        Files.createDirectories(root.resolve("nogo"))

        for ((installed, state) in listOf(null to "missing", "1.21.5" to "mismatched", "1.22.3" to "ready")) {
            val env = read(TestMachine(listOfNotNull(installed?.let { TestMachine.install("go", it) })))
            val go = env.checks.single { it.key == "go" }
            assertEquals(listOf(state, "go.mod", 3), listOf(go.status, go.file, go.line))
            val facet = env.facets.single { it.id == "go" }
            assertEquals(listOf(installed, "1.22 or newer", state), listOf(facet.version, facet.configured, facet.state))
        }

        // The terminal's GOROOT points at the empty folder, so terminal-goroot is mismatched even
        // though go 1.22.3 is installed.
        val env = read(TestMachine(listOf(TestMachine.install("go", "1.22.3")), variables = mapOf("GOROOT" to root.resolve("nogo").toString())))
        val checks = env.checks.associateBy { it.key }
        assertEquals("mismatched", checks.getValue("terminal-goroot").status)
        // Generated after the toolchain is checked.
        assertEquals(listOf("go", "terminal-goroot", "go-generated"), env.checks.map { it.key })
        val generated = checks.getValue("go-generated")
        // With no Makefile yet, the fix falls back to running go generate over every package.
        assertEquals(listOf("missing", "go generate ./..."), listOf(generated.status, generated.fix?.command))

        // A make target whose recipe names the folder, its generator installed first.
        write("Makefile", "generate:\n\tmkdir -p gen/api && oapi-codegen -package api -o gen/api/api.gen.go openapi.yaml\n")
        // This read sees the Makefile written just above.
        val fix = read(TestMachine(listOf(TestMachine.install("go", "1.22.3")))).checks.single { it.key == "go-generated" }.fix!!
        assertEquals("Install oapi-codegen and generate gen/api", fix.label)
        // The fix's steps are joined by newlines: install the generator, put GOPATH/bin on PATH,
        // then run the make target.
        assertEquals(
            "go install github.com/oapi-codegen/oapi-codegen/v2/cmd/oapi-codegen@latest\n" +
                "export PATH=\"\$(go env GOPATH)/bin:\$PATH\"\nmake generate",
            fix.command,
        )
    }
}
