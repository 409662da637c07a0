/*
 * Tests GradleSettings.parse on settings.gradle and settings.gradle.kts, which must give equal
 * results. It covers the root name, include paths, included builds, settings plugins, and how
 * includes(name) answers when some paths are built by code.
 */
package com.altatix.projectmodel.gradle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GradleSettingsTest {
    /**
     * Unlike the build-script helper, this one does not check a parsed flag.
     */
    private fun both(groovy: String, kts: String = groovy): GradleSettings {
        val settings = GradleSettings.parse("settings.gradle", groovy.trimIndent())
        assertEquals(settings, GradleSettings.parse("settings.gradle.kts", kts.trimIndent()))
        return settings
    }

    @Test
    fun `name, literal includes, included builds and settings plugins`() {
        val settings = both(
            """
            plugins {
                id("org.gradle.toolchains.foojay-resolver-convention") version "0.8.0"
            }
            rootProject.name = "shop"
            include ':app', ':lib:core'
            includeBuild("build-logic")
            """,
            """
            plugins {
                id("org.gradle.toolchains.foojay-resolver-convention") version "0.8.0"
            }
            rootProject.name = "shop"
            include(":app", ":lib:core")
            includeBuild("build-logic")
            """,
        )
        assertEquals(
            GradleSettings(
                "shop", listOf("app", "lib:core"), false, listOf("build-logic"),
                listOf(GradlePlugin("org.gradle.toolchains.foojay-resolver-convention", 2)),
            ),
            settings,
        )
        // "lib" counts as included because lib:core sits under it, while web is not.
        assertTrue(settings.includes("lib"))
        assertFalse(settings.includes("web"))
    }

    @Test
    fun `includes built by code answer optimistically`() {
        // "lib:$name" cannot be read literally, so only app is listed and includesByCode is set.
        val settings = both("include(\":app\")\ninclude(\"lib:${'$'}name\")")
        assertEquals(listOf("app"), settings.includes)
        assertTrue(settings.includesByCode)
        // Once any include is built by code, an unlisted name such as web is answered as included.
        assertTrue(settings.includes("web"))
    }
}
