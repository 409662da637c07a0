/*
 * Tests GoSource.parse, which reads a Go file's package name, its import paths and its line
 * comments. It also tests GoGenerateDirective.read, which turns each //go:generate line into the
 * program it runs, the folder its output flag names below the module root, and the folder of the
 * file.
 */
package com.altatix.projectmodel.go

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GoSourceTest {
    /**
     * ${'$'} puts a literal $GOFILE into the Kotlin string.
     */
    private val store = """
        // Package store keeps things.
        package store

        import (
            "fmt"
            api "example.com/app/gen/api"
            _ `embed`
        )

        /* not a line comment */
        //go:generate mockgen -destination=mocks/store_mock.go -source=store.go
        //go:generate oapi-codegen -o ../../gen/api api.yaml
        //go:generate stringer -type=Kind -output gen/kind_${'$'}GOFILE
        //go:generate go run ../../../tool -o ../../../out
        //go:generate echo done
        func main() { fmt.Println(api.X) }
    """.trimIndent()

    @Test
    fun `parse reads the package, the imports and the line comments`() {
        val source = GoSource.parse(store)
        assertEquals("store", source.packageName)
        // The alias api and the blank _ are dropped, and a backquoted path reads the same as a
        // quoted one.
        assertEquals(listOf("fmt", "example.com/app/gen/api", "embed"), source.imports)
        assertEquals("// Package store keeps things.", source.comments.first())
        assertEquals(6, source.comments.size)
    }

    @Test
    fun `a directive's output is the folder its flag names, below the module root`() {
        // For a file in internal/store, the mockgen destination file gives its folder
        // internal/store/mocks, and ../../gen/api climbs to gen/api. gen/kind_$GOFILE gives
        // internal/store/gen. go run's -o ../../../out climbs above the root, so its output is
        // null, and echo names no output.
        val directives = GoGenerateDirective.read("internal/store/store.go", store)
        assertEquals(
            listOf(
                GoGenerateDirective("mockgen", "internal/store/mocks", "internal/store"),
                GoGenerateDirective("oapi-codegen", "gen/api", "internal/store"),
                GoGenerateDirective("stringer", "internal/store/gen", "internal/store"),
                GoGenerateDirective("go", null, "internal/store"),
                GoGenerateDirective("echo", null, "internal/store"),
            ),
            directives,
        )
        // For a file at the module root, the mockgen output is just "mocks".
        assertEquals("mocks", GoGenerateDirective.read("main.go", store).first().output)
    }
}
