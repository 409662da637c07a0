/*
 * Tests GoMod's reading of go.mod and go.work text into directives. It covers the module path,
 * each directive's words, indirect marks and 1-based lines, in both single-line and parenthesised
 * block forms.
 */
package com.altatix.projectmodel.go

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class GoModTest {
    @Test
    fun `go mod directives, a require block with indirect and a replace`() {
        val mod = GoMod(
            """
            module example.com/app // the app

            go 1.22
            toolchain go1.22.3

            require (
            	// direct
            	github.com/a/b v1.2.3
            	golang.org/x/text v0.14.0 // indirect
            )

            replace github.com/a/b v1.2.3 => ../b
            require github.com/c/d v0.1.0
            """.trimIndent(),
        )
        // The trailing // comment is not part of the module path.
        assertEquals("example.com/app", mod.module)
        assertEquals(listOf("1.22"), mod.all("go").single().words)
        assertEquals(listOf("go1.22.3"), mod.all("toolchain").single().words)
        val required = mod.all("require")
        // all("require") returns the block's entries and the later single-line require, in file
        // order. The comment line inside the block gives no entry.
        assertEquals(
            listOf(listOf("github.com/a/b", "v1.2.3"), listOf("golang.org/x/text", "v0.14.0"), listOf("github.com/c/d", "v0.1.0")),
            required.map { it.words },
        )
        // Only the entry with a // indirect comment is marked indirect.
        assertEquals(listOf(false, true, false), required.map { it.indirect })
        assertEquals(listOf(8, 9, 13), required.map { it.line })
        // The replace keeps "=>" among its words.
        assertEquals(listOf("github.com/a/b", "v1.2.3", "=>", "../b"), mod.all("replace").single().words)
    }

    @Test
    fun `go work uses and a replace by a module, an unclosed block still read`() {
        // A go.work text has no module line, so module is null.
        val work = GoMod(
            """
            go 1.22
            replace example.com/old => example.com/new v1.0.0
            use (
            	./api
            	./web
            """.trimIndent(),
            work = true,
        )
        assertNull(work.module)
        // The replace target can be a module with a version rather than a folder.
        assertEquals(listOf("example.com/old", "=>", "example.com/new", "v1.0.0"), work.all("replace").single().words)
        // The use block never closes, yet both of its entries are read.
        assertEquals(listOf(listOf("./api"), listOf("./web")), work.all("use").map { it.words })
    }
}
