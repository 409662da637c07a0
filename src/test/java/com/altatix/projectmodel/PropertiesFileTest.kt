/*
 * Checks PropertiesFile against a small gradle.properties-style text. The text has a value
 * continued with a trailing backslash, a colon separator with a quoted value, an empty value and
 * an escaped colon in a URL. The test also checks the version that distribution reads from a
 * wrapper URL.
 */
package com.altatix.projectmodel

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PropertiesFileTest {
    private val text = """
        # Gradle settings
        org.gradle.jvmargs=-Xmx2g \
            -Dfile.encoding=UTF-8
        org.gradle.java.home : "/opt/jdk 17"
        empty=
        distributionUrl=https\://services.gradle.org/distributions/gradle-8.7-bin.zip
    """.trimIndent()

    @Test
    fun `reads values, keys and the lines they sit on`() {
        // The continuation joins both lines with one space and drops the backslash and the indent
        // of the next line.
        assertEquals("-Xmx2g -Dfile.encoding=UTF-8", PropertiesFile.value(text, "org.gradle.jvmargs"))
        assertEquals("\"/opt/jdk 17\"", PropertiesFile.value(text, "org.gradle.java.home"))
        assertEquals("/opt/jdk 17", PropertiesFile.unquoted(text, "org.gradle.java.home"))
        assertNull(PropertiesFile.value(text, "empty"))
        assertNull(PropertiesFile.value(text, "missing"))
        assertEquals(
            listOf("org.gradle.jvmargs" to 2, "org.gradle.java.home" to 4, "empty" to 5, "distributionUrl" to 6),
            PropertiesFile.keys(text),
        )
        assertEquals(4, PropertiesFile.lineOf(text, "org.gradle.java.home"))
        assertNull(PropertiesFile.lineOf(text, "missing"))
    }

    @Test
    fun `distribution reads the version of a known packaging`() {
        assertEquals("8.7", PropertiesFile.distribution(text, "gradle-"))
        assertNull(PropertiesFile.distribution(text, "maven-"))
        val nightly = "distributionUrl=https\\://services.gradle.org/distributions-snapshots/gradle-nightly-all.zip"
        // A nightly name gives null, and so do a -src archive and a prefix that is absent from the
        // URL.
        assertNull(PropertiesFile.distribution(nightly, "gradle-"))
        assertNull(PropertiesFile.distribution("distributionUrl=https\\://x/gradle-8.7-src.zip", "gradle-"))
    }
}
