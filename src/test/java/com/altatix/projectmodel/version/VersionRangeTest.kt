/*
 * Checks Version parsing and ordering, then checks which versions each range syntax admits. Each
 * range is parsed from text, and the test keeps only the candidate version strings that its admits
 * accepts.
 */
package com.altatix.projectmodel.version

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class VersionRangeTest {
    /**
     * The !! makes a test fail at once on a version string that does not parse.
     */
    private fun v(text: String) = Version.parse(text)!!

    /**
     * filter keeps the candidates' order, so each expected list is the admitted subset in the
     * order given.
     */
    private fun admitted(range: VersionRange, vararg versions: String) =
        versions.filter { range.admits(v(it)) }

    @Test
    fun `versions parse from surrounding text and order by their parts`() {
        // The digits are taken out of the surrounding text, and the "-ea" suffix is dropped.
        assertEquals(Version(listOf(21, 0, 2)), Version.parse("openjdk 21.0.2-ea"))
        assertNull(Version.parse("latest"))
        // Parts compare as numbers, so 1.9 sorts before 1.10.
        assertEquals(listOf("1.9", "1.10", "1.10.1", "2"), listOf("2", "1.10.1", "1.9", "1.10").sortedBy { v(it) })
        // A missing part counts as zero, so 3.12 equals 3.12.0.
        assertEquals(0, v("3.12").compareTo(v("3.12.0")))
    }

    @Test
    fun `npm ranges`() {
        assertEquals(listOf("1.2.3", "1.9.0"), admitted(NpmRange.parse("^1.2.3"), "1.2.2", "1.2.3", "1.9.0", "2.0.0"))
        // With major 0, a caret also holds the minor: 0.2.5 is admitted, 0.3.0 is not.
        assertEquals(listOf("0.2.5"), admitted(NpmRange.parse("^0.2.3"), "0.2.5", "0.3.0"))
        assertEquals(listOf("1.2.9"), admitted(NpmRange.parse("~1.2.3"), "1.2.9", "1.3.0"))
        assertEquals(listOf("18.0.0", "18.19.1"), admitted(NpmRange.parse("18.x"), "17.9.0", "18.0.0", "18.19.1", "19.0.0"))
        assertEquals(listOf("1.5.0", "2.3.9"), admitted(NpmRange.parse("1.2 - 2.3"), "1.1.0", "1.5.0", "2.3.9", "2.4.0"))
        assertEquals(listOf("16.1.0", "20.11.0"), admitted(NpmRange.parse("^16 || >=20"), "16.1.0", "18.0.0", "20.11.0"))
        assertEquals(listOf("18.0.0"), admitted(NpmRange.parse(">=18 <19"), "18.0.0", "19.0.0"))
    }

    @Test
    fun `python and poetry ranges`() {
        assertEquals(listOf("1.4", "1.9.2"), admitted(PythonRange.parse("~=1.4"), "1.3", "1.4", "1.9.2", "2.0"))
        assertEquals(listOf("3.12.0", "3.12.4"), admitted(PythonRange.parse("==3.12.*"), "3.12.0", "3.12.4", "3.13.0"))
        assertEquals(listOf("3.9", "3.11"), admitted(PythonRange.parse(">=3.9, !=3.10.*"), "3.8", "3.9", "3.10.2", "3.11"))
        // Without .*, == admits only the exact version: 3.11.0 but not 3.11.1. != is the reverse.
        assertEquals(listOf("3.11.0"), admitted(PythonRange.parse("==3.11"), "3.11.0", "3.11.1"))
        assertEquals(listOf("3.11.1"), admitted(PythonRange.parse("!=3.11"), "3.11.0", "3.11.1"))
        // Poetry's ^3.9 admits up to but not including 4.0.
        assertEquals(listOf("3.9", "3.13"), admitted(PoetryRange.parse("^3.9"), "3.8", "3.9", "3.13", "4.0"))
        assertEquals(listOf("0.2.1"), admitted(PoetryRange.parse("^0.2"), "0.2.1", "0.3.0"))
        assertEquals(listOf("1.2.0", "1.2.7"), admitted(PoetryRange.parse("~1.2"), "1.1.9", "1.2.0", "1.2.7", "1.3.0"))
    }
}
