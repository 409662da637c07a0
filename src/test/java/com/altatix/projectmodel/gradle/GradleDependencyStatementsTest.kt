/*
 * Tests that GradleDependencyStatements.read returns the same GradleDependency list for a script
 * named build.gradle and for build.gradle.kts. It covers string coordinates, interpolated
 * versions, catalog accessors, platform(...) wrappers, files(...), unreadable arguments, Groovy
 * named arguments and the kotlin("...") shorthand.
 */
package com.altatix.projectmodel.gradle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GradleDependencyStatementsTest {
    @Test
    fun `each notation of a dependency in both DSLs`() {
        val text = """
            dependencies {
                implementation("com.google.guava:guava:33.0.0-jre")
                implementation("org.slf4j:slf4j-api:${'$'}slf4j")
                implementation(libs.jackson.core)
                implementation(platform("org.springframework.boot:spring-boot-dependencies:3.2.0"))
                implementation(files("libs/local.jar"))
                implementation(someLibrary)
            }
        """.trimIndent()
        // The same text is read under both file names, and the results must agree.
        val read = GradleDependencyStatements.read("build.gradle", text)
        assertEquals(read, GradleDependencyStatements.read("build.gradle.kts", text))
        assertEquals(
            listOf(
                GradleDependency("implementation", 2, "com.google.guava:guava", "33.0.0-jre"),
                GradleDependency("implementation", 3, "org.slf4j:slf4j-api"),
                GradleDependency("implementation", 4, accessor = "libs.jackson.core"),
                GradleDependency("implementation", 5, "org.springframework.boot:spring-boot-dependencies", "3.2.0"),
                GradleDependency("implementation", 7, unread = "implementation(someLibrary)"),
            ),
            read,
        )
    }

    @Test
    fun `named arguments in Groovy, kotlin() in Kotlin`() {
        // group, name and version given as named arguments join into one coordinate with its
        // version.
        assertEquals(
            listOf(GradleDependency("runtimeOnly", 2, "com.h2database:h2", "2.2.224")),
            GradleDependencyStatements.read(
                "build.gradle",
                "dependencies {\n    runtimeOnly group: 'com.h2database', name: 'h2', version: '2.2.224'\n}",
            ),
        )
        // kotlin("stdlib") expands to org.jetbrains.kotlin:kotlin-stdlib, with no version.
        assertEquals(
            listOf(GradleDependency("implementation", 2, "org.jetbrains.kotlin:kotlin-stdlib")),
            GradleDependencyStatements.read("build.gradle.kts", "dependencies {\n    implementation(kotlin(\"stdlib\"))\n}"),
        )
    }
}
