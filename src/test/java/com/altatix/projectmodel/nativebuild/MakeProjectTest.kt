/*
 * Checks MakeProject's static helpers on files written to a temporary folder. manifest picks the
 * makefile for a folder, owns says whether a given makefile is that folder's Make project, and
 * targets parses one makefile into targets with their recipe lines.
 */
package com.altatix.projectmodel.nativebuild

import com.altatix.projectmodel.ProjectFiles
import com.altatix.sourceparser.make.MakeTarget
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MakeProjectTest {
    @TempDir
    lateinit var root: Path

    /**
     * The same text goes to every path, "all:\n" by default. The returned ProjectFiles lists
     * exactly these paths.
     */
    private fun files(vararg paths: String, text: String = "all:\n"): ProjectFiles {
        for (path in paths) root.resolve(path).also { it.parent.createDirectories() }.writeText(text)
        return ProjectFiles(root, paths.toList())
    }

    @Test
    fun `manifest follows GNU make's name search and owns leaves CMake folders alone`() {
        // Folder a holds all three names, b holds two, c also has CMakeLists.txt, and d has only a
        // Makefile.
        val files = files("a/Makefile", "a/makefile", "a/GNUmakefile", "b/Makefile", "b/makefile", "c/Makefile", "c/CMakeLists.txt", "d/Makefile")
        // In a, GNUmakefile beats both other names; in b, makefile beats Makefile; a folder with
        // none of them gives null.
        assertEquals("a/GNUmakefile", MakeProject.manifest("a", files))
        assertEquals("b/makefile", MakeProject.manifest("b", files))
        assertNull(MakeProject.manifest("e", files))

        // Only d/Makefile is owned: b's manifest is makefile, and c is left to CMake.
        assertTrue(MakeProject.owns("d/Makefile", files))
        assertFalse(MakeProject.owns("b/Makefile", files))
        assertFalse(MakeProject.owns("c/Makefile", files))
    }

    @Test
    fun `targets are each name once with their recipes`() {
        // The variable line and the comment yield no target. The blank line does not end gen's
        // recipe, and the second "gen:" rule merges into the first. "tools: ;" puts a recipe on
        // the rule line, and "docs: VAR = 1" is a target-specific assignment, not a target.
        val makefile = listOf(
            "VERSION := 1.0",
            ".PHONY: build test",
            "build test: gen",
            "\tgo build ./...",
            "# tools are installed first",
            "gen:",
            "\t@go generate ./...",
            "",
            "\t-rm -f tmp",
            "gen: tools",
            "tools: ; go install example.com/tool@v1",
            "docs: VAR = 1",
        ).joinToString("\n")
        val files = files("Makefile", text = makefile)
        // Targets appear once each, in first-seen order. Both names in "build test" share one
        // recipe, and the @ and - prefixes are kept.
        assertEquals(
            listOf(
                MakeTarget(".PHONY", emptyList()),
                MakeTarget("build", listOf("go build ./...")),
                MakeTarget("test", listOf("go build ./...")),
                MakeTarget("gen", listOf("@go generate ./...", "-rm -f tmp")),
                MakeTarget("tools", listOf("go install example.com/tool@v1")),
            ),
            MakeProject.targets("Makefile", files),
        )
        // A path that does not exist gives an empty list, not an error.
        assertEquals(emptyList<MakeTarget>(), MakeProject.targets("missing/Makefile", files))
    }
}
