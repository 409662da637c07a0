/*
 * Tests GradleScripts.parse on build scripts. Each script goes through both(), which parses the
 * Groovy and Kotlin forms and requires equal results. The tests check plugins, what subprojects
 * and allprojects blocks keep apart, whether a script runs, registered tasks, project
 * dependencies, Android ids, and blockAt. Line numbers count from 1 after trimIndent.
 */
package com.altatix.projectmodel.gradle

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GradleScriptsTest {
    /** Reads [groovy] as build.gradle and [kts] as build.gradle.kts, and expects one answer from both. */
    private fun both(groovy: String, kts: String = groovy): GradleScript {
        // Both forms must give equal scripts, and parsed must be true.
        val script = GradleScripts.parse("build.gradle", groovy.trimIndent())
        assertEquals(script, GradleScripts.parse("build.gradle.kts", kts.trimIndent()))
        assertTrue(script.parsed)
        return script
    }

    @Test
    fun `plugins raw, from the catalog, applied, and not those left unapplied`() {
        val script = both(
            """
            plugins {
                id("application")
                id("org.jetbrains.kotlin.jvm") version "2.0.0" apply false
                alias(libs.plugins.spring.boot)
            }
            apply plugin: "jacoco"
            """,
            """
            plugins {
                id("application")
                id("org.jetbrains.kotlin.jvm") version "2.0.0" apply false
                alias(libs.plugins.spring.boot)
            }
            apply(plugin = "jacoco")
            """,
        )
        assertEquals(
            listOf(GradlePlugin("application", 2), GradlePlugin("spring.boot", 4, alias = true), GradlePlugin("jacoco", 6)),
            script.plugins,
        )
        // The catalog maps the accessor spring.boot to the id org.springframework.boot.
        val aliases = GradleVersionCatalog.plugins("[plugins]\nspring-boot = { id = \"org.springframework.boot\", version = \"3.2.0\" }")
        // Looking up by id finds the alias only when the catalog's aliases are passed; without
        // them the answer is null.
        assertEquals(4, script.plugin("org.springframework.boot", aliases)?.line)
        assertNull(script.plugin("org.springframework.boot"))
        // runs() answers true for this script, which applies application and the Spring Boot
        // alias.
        assertTrue(script.runs())
        // The Kotlin shorthand kotlin("jvm") expands to org.jetbrains.kotlin.jvm.
        assertEquals(
            listOf(GradlePlugin("org.jetbrains.kotlin.jvm", 1)),
            GradleScripts.parse("build.gradle.kts", "plugins { kotlin(\"jvm\") }").plugins,
        )
    }

    @Test
    fun `what the root gives its children stays apart from its own`() {
        val script = both(
            """
            subprojects {
                apply plugin: "java"
                dependencies {
                    implementation("com.google.guava:guava:33.0.0-jre")
                }
                tasks.register("lint")
            }
            allprojects {
                apply plugin: "idea"
            }
            dependencies {
                implementation("org.springframework.boot:spring-boot-starter-web:3.2.0")
            }
            """,
            """
            subprojects {
                apply(plugin = "java")
                dependencies {
                    implementation("com.google.guava:guava:33.0.0-jre")
                }
                tasks.register("lint")
            }
            allprojects {
                apply(plugin = "idea")
            }
            dependencies {
                implementation("org.springframework.boot:spring-boot-starter-web:3.2.0")
            }
            """,
        )
        // The plugin applied inside subprojects goes to forSubprojects and the one inside
        // allprojects to forAll, so the root's own plugins list is empty.
        assertEquals(listOf(GradlePlugin("java", 2)), script.forSubprojects)
        assertEquals(listOf(GradlePlugin("idea", 9)), script.forAll)
        assertEquals(emptyList<GradlePlugin>(), script.plugins)
        assertEquals(listOf(GradleDependency("implementation", 4, "com.google.guava:guava", "33.0.0-jre")), script.childDependencies)
        assertEquals(listOf(GradleDependency("implementation", 12, "org.springframework.boot:spring-boot-starter-web", "3.2.0")), script.dependencies)
        // The task registered inside subprojects is not one of the root's tasks.
        assertEquals(emptyList<RegisteredTask>(), script.tasks)
        assertTrue(script.runs(), "a Spring Boot dependency runs")
    }

    @Test
    fun `an application block runs, a library does not`() {
        val app = both(
            """
            application {
                mainClass = "demo.MainKt"
            }
            """,
        )
        assertEquals(1, app.application)
        assertEquals(2, app.mainClass)
        assertTrue(app.runs())
        // A script with only an api dependency does not run.
        assertFalse(both("dependencies {\n    api(\"a:b:1\")\n}").runs())
    }

    @Test
    fun `registered tasks with their group and description`() {
        val script = both(
            """
            tasks.register("hello") {
                group = "demo"
                description = "Says hello"
            }
            task bye {
                description = "Says bye"
            }
            ["a", "b"].each { name ->
                tasks.register(name) { group = "loop" }
            }
            """,
            """
            tasks.register("hello") {
                group = "demo"
                description = "Says hello"
            }
            val bye by tasks.registering {
                description = "Says bye"
            }
            listOf("a", "b").forEach { name ->
                tasks.register(name) { group = "loop" }
            }
            """,
        )
        assertEquals(
            listOf(
                RegisteredTask("hello", "demo", "Says hello", 1),
                RegisteredTask("bye", null, "Says bye", 5),
                RegisteredTask("a", "loop", null, 9),
                RegisteredTask("b", "loop", null, 9),
            ),
            script.tasks,
        )
    }

    @Test
    fun `project dependencies by path and accessor, test ones marked, buildscript left out`() {
        val script = both(
            """
            buildscript {
                dependencies {
                    classpath(project(":plugin"))
                }
            }
            dependencies {
                implementation(project(":core"))
                implementation(projects.util)
            }
            testing {
                suites {
                    test {
                        dependencies {
                            implementation(project(":fixtures"))
                        }
                    }
                }
            }
            """,
        )
        // The classpath project in buildscript is left out. project(":core") gives a path, and
        // projects.util gives an accessor. The dependency nested under testing.suites.test is
        // marked test, and the third value is the statement's text.
        assertEquals(
            listOf(
                GradleProjectDep("implementation", 7, "implementation(project(\":core\"))", ":core"),
                GradleProjectDep("implementation", 8, "implementation(projects.util)", accessor = "projects.util"),
                GradleProjectDep("implementation", 14, "implementation(project(\":fixtures\"))", ":fixtures", test = true),
            ),
            script.projects,
        )
    }

    @Test
    fun `android ids, the debug suffix and the flavors line`() {
        val android = both(
            """
            android {
                namespace = "com.example.app"
                defaultConfig {
                    applicationId = "com.example.shop"
                }
                buildTypes {
                    getByName("debug") {
                        applicationIdSuffix = ".debug"
                    }
                }
                productFlavors {
                }
            }
            """,
        ).android!!
        // The fields are the namespace, the applicationId, the debug suffix, and 11, the line of
        // productFlavors.
        assertEquals(GradleAndroid("com.example.app", "com.example.shop", ".debug", 11), android)
        // debugPackage is the applicationId with the debug suffix appended.
        assertEquals("com.example.shop.debug", android.debugPackage)
    }

    @Test
    fun `blockAt gives the top-level block around a line`() {
        val text = "plugins {\n    id(\"java\")\n}\n// note\ndependencies {\n    api(\"a:b:1\")\n}\n"
        for (path in listOf("build.gradle", "build.gradle.kts")) {
            // blockAt gives the line range of the top-level block around a line, and null for a
            // line outside any block, for both file kinds.
            assertEquals(1..3, GradleScripts.blockAt(path, text, 2), path)
            assertEquals(5..7, GradleScripts.blockAt(path, text, 6), path)
            assertNull(GradleScripts.blockAt(path, text, 4), path)
        }
    }
}
