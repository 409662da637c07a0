/*
 * Tests GradleVersionCatalog on version catalog TOML text. It reads libraries written as strings,
 * as module tables and as group and name tables with version refs, keys them by accessor, and
 * reads plugins written as tables or strings. Text it cannot read gives empty maps.
 */
package com.altatix.projectmodel.gradle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GradleVersionCatalogTest {
    /**
     * Jackson_Core has mixed case and an underscore, and its version comes through version.ref.
     */
    private val catalog = """
        [versions]
        jackson = "2.17.0"

        [libraries]
        guava = "com.google.guava:guava:33.0.0-jre"
        junit-api = { module = "org.junit.jupiter:junit-jupiter-api", version = "5.10.0" }
        Jackson_Core = { group = "com.fasterxml.jackson.core", name = "jackson-core", version.ref = "jackson" }
        bom = { module = "com.example:bom" }

        [plugins]
        spring-boot = { id = "org.springframework.boot", version = "3.2.0" }
        ktlint = "org.jlleitschuh.gradle.ktlint:12.1.0"
    """.trimIndent()

    @Test
    fun `libraries in each form, by accessor`() {
        // Accessors start with "libs.", and dashes and underscores become dots in lowercase, so
        // Jackson_Core becomes libs.jackson.core. version.ref "jackson" resolves to 2.17.0 from
        // [versions], and bom has no version, so it is null.
        assertEquals(
            mapOf(
                "libs.guava" to CatalogLibrary("com.google.guava:guava", "33.0.0-jre"),
                "libs.junit.api" to CatalogLibrary("org.junit.jupiter:junit-jupiter-api", "5.10.0"),
                "libs.jackson.core" to CatalogLibrary("com.fasterxml.jackson.core:jackson-core", "2.17.0"),
                "libs.bom" to CatalogLibrary("com.example:bom", null),
            ),
            GradleVersionCatalog.byAccessor(GradleVersionCatalog.libraries(catalog)),
        )
        // An unclosed table header gives an empty map from librariesOrEmpty.
        assertEquals(emptyMap<String, CatalogLibrary>(), GradleVersionCatalog.librariesOrEmpty("[libraries"))
    }

    @Test
    fun `plugins as tables and as strings`() {
        // The string form "id:version" keeps only the id, and the accessor spring-boot becomes
        // spring.boot.
        assertEquals(
            mapOf("spring.boot" to "org.springframework.boot", "ktlint" to "org.jlleitschuh.gradle.ktlint"),
            GradleVersionCatalog.plugins(catalog),
        )
        // plugins also gives an empty map for an unclosed header.
        assertEquals(emptyMap<String, String>(), GradleVersionCatalog.plugins("[plugins"))
    }
}
