/*
 * Checks that TomlTree.parse reports the 1-based line of each key, dotted key, table header and
 * array element in a TOML text, keeps raw entry values, and still reads the rest of a text that
 * has bad lines. It also checks that TomlLines.lineOf finds a key's line straight from a list of
 * lines, given the full table path.
 */
package com.altatix.projectmodel

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TomlTreeTest {
    private val text = """
        # café ☕
        name = "café ☕"
        tool.black.line-length = 88

        [tool.poetry]
        version = "1.0"
        scripts.serve = "app:main" # dotted

        [tool.poetry.dependencies]
        python = "^3.11"

        [project]
        description = '''
        two
        lines'''
        dependencies = [
          "requests>=2",  # http
          'rich',
        ]
        requires-python = ">=3.11"
    """.trimIndent()

    @Test
    fun `lines of keys, dotted keys, headers and array strings`() {
        val tree = TomlTree.parse(text)!!
        assertEquals(6, tree.lineOf(listOf("tool", "poetry"), "version"))
        assertEquals(7, tree.lineOf(listOf("tool", "poetry"), "scripts"))
        assertEquals(5, tree.lineOf(listOf("tool"), "poetry"))
        assertEquals(9, tree.lineOf(listOf("tool", "poetry"), "dependencies"))
        assertEquals(3, tree.lineOf(listOf("tool"), "black"))
        assertEquals(20, tree.lineOf(listOf("project"), "requires-python"))
        assertEquals(10, tree.lineIn("dependencies", "python"))
        assertEquals(9, tree.lineIn("poetry", "dependencies"))
        assertEquals(7, tree.table(listOf("tool", "poetry"))!!.end)
        // Values stay as raw text with their quotes, and the "# dotted" comment after
        // scripts.serve is not part of the value.
        assertEquals(
            listOf("\"café ☕\"", "\"app:main\""),
            listOf(tree.entriesOf(emptyList()).first().value, tree.entriesOf(listOf("tool", "poetry"))[1].value),
        )
        // Elements are keyed by the array's name and carry their own lines, 17 and 18, with quotes
        // of either style removed and the comment after the first element dropped.
        assertEquals(
            listOf("requests>=2" to 17, "rich" to 18),
            tree.elements.filter { it.key == listOf("dependencies") }.map { it.value to it.line },
        )
    }

    @Test
    fun `a line it cannot read leaves the rest, and TomlLines parses each list it is given`() {
        val tree = TomlTree.parse("a = 1\n= oops\n[b]\nc = [1,\n")!!
        assertEquals(1, tree.lineOf(emptyList(), "a"))
        assertEquals(3, tree.lineOf(emptyList(), "b"))

        val lines = text.lines()
        assertEquals(10, TomlLines.lineOf(lines, listOf("tool", "poetry", "dependencies"), "python"))
        assertEquals(2, TomlLines.lineOf(listOf("[tasks]", "run = 'x'"), listOf("tasks"), "run"))
        assertEquals(6, TomlLines.lineOf(lines, listOf("tool", "poetry"), "version"))
    }
}
