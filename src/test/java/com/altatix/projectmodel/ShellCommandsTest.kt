/*
 * Checks ShellCommands. single splits one plain command into words and rejects pipes, redirects,
 * leading assignments, chains and unclosed quotes. inFile pulls commands out of shell scripts,
 * Makefile recipes, Dockerfile RUN lines and workflow run steps, and ignores a README.
 */
package com.altatix.projectmodel

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ShellCommandsTest {
    @TempDir
    lateinit var root: Path

    /**
     * Writes each text under the temporary root, creating parent folders, and lists only those
     * paths as the inventory.
     */
    private fun files(vararg texts: Pair<String, String>): ProjectFiles {
        for ((path, text) in texts) root.resolve(path).also { it.parent.createDirectories() }.writeText(text)
        return ProjectFiles(root, texts.map { it.first })
    }

    @Test
    fun `single gives a plain command's words and nothing for anything else`() {
        val words = ShellCommands.single("go install 'golang.org/x/tools/cmd/stringer@latest' \"-v\" \$FLAGS")!!
        // Quotes are stripped from the literal words; $FLAGS has no literal, is marked as
        // substituting, and keeps its raw text.
        assertEquals(listOf("go", "install", "golang.org/x/tools/cmd/stringer@latest", "-v", null), words.map { it.literal })
        assertEquals(listOf(false, false, false, false, true), words.map { it.substitutes })
        assertEquals("\$FLAGS", words.last().text)

        // A pipe, a redirect, a leading variable assignment, an && chain and an unclosed quote
        // each make single return null.
        for (line in listOf("go test | tee log", "make > build.log", "CGO_ENABLED=0 go build", "cd api && make", "echo \"unclosed")) {
            assertNull(ShellCommands.single(line), line)
        }
    }

    @Test
    fun `inFile reads scripts, recipes, RUN lines and workflow steps`() {
        val files = files(
            "tools.sh" to "#!/bin/sh\nset -e\nif [ -n \"\$CI\" ]; then go install example.com/a@v1.0.0; fi\n",
            "Makefile" to "GO = go\ngen:\n\tgo install \\\n\t\texample.com/b@v2\n\t@go generate ./...\n",
            "Dockerfile" to "FROM golang:1.22\nRUN go install example.com/c@v3 && \\\n    make gen\nRUN [\"go\", \"build\"]\n",
            ".github/workflows/ci.yml" to "jobs:\n  build:\n    steps:\n      - uses: actions/checkout@v4\n" +
                "      - run: |\n          go install example.com/d@v4\n          go test ./...\n",
            "README.md" to "go install example.com/e@v5\n",
        )
        // The shebang is skipped, set -e counts as a command, and the if line contributes only the
        // go install inside it.
        assertEquals(listOf(listOf("set", "-e"), listOf("go", "install", "example.com/a@v1.0.0")), ShellCommands.inFile("tools.sh", files))
        // The backslash-continued recipe line is joined, the @ prefix is dropped, and the GO = go
        // assignment outside a recipe gives nothing.
        assertEquals(
            listOf(listOf("go", "install", "example.com/b@v2"), listOf("go", "generate", "./...")),
            ShellCommands.inFile("Makefile", files),
        )
        // The exec form of RUN runs no shell.
        assertEquals(listOf(listOf("go", "install", "example.com/c@v3"), listOf("make", "gen")), ShellCommands.inFile("Dockerfile", files))
        // A block run step gives one command per line, and the uses step gives none.
        assertEquals(
            listOf(listOf("go", "install", "example.com/d@v4"), listOf("go", "test", "./...")),
            ShellCommands.inFile(".github/workflows/ci.yml", files),
        )
        // README.md is not a script, so its go install line is not read.
        assertTrue(ShellCommands.inFile("README.md", files).isEmpty())
    }
}
