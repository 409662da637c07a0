/*
 * Checks that `Requirements.parse` reads requirements.txt lines into named requirements, each with
 * its extras, version pairs, original range text, marker and 1-based line. Option lines, editable
 * installs and comments yield nothing.
 */
package com.altatix.projectmodel.python

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RequirementsTest {
    @Test
    fun `requirements with extras, a spec in parentheses, a marker, options skipped`() {
        val found = Requirements.parse(
            """
            # pinned
            -r base.txt
            --index-url https://example.org/simple
            requests[security, socks] >= 2.8.1, < 3 ; python_version >= "3.8"  # http
            Django (>=4.2,<5)
            numpy==1.26.0 \
                --hash=sha256:abc
            -e ./local
            pkg @ https://example.org/pkg.zip
            """.trimIndent(),
        )
        // The `-r`, `--index-url` and `-e` lines are skipped, and so is the `--hash` continuation
        // after the backslash.
        assertEquals(listOf("requests", "Django", "numpy", "pkg"), found.map { it.name })
        assertEquals(listOf(4, 5, 6, 9), found.map { it.line })
        val requests = found[0]
        assertEquals(setOf("security", "socks"), requests.extras)
        assertEquals(listOf(">=" to "2.8.1", "<" to "3"), requests.versions)
        // `range` keeps the text as written, spaces included, while `versions` splits it into
        // operator and version pairs.
        assertEquals(">= 2.8.1, < 3", requests.range)
        assertEquals("python_version >= \"3.8\"", requests.marker)
        assertEquals(">=4.2,<5", found[1].range)
        assertEquals(listOf(">=" to "4.2", "<" to "5"), found[1].versions)
        assertEquals(listOf("==" to "1.26.0"), found[2].versions)
        // A direct `@` reference has no version range.
        assertEquals(null, found[3].range)
        // A conda spec still names its package.
        assertEquals("numpy", Requirements.of("numpy=1.21")?.name)
    }
}
