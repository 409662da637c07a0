/*
 * Tests BuildWrappers, which picks the Gradle or Maven command for a module by whether gradlew or
 * mvnw exists in the project. It also tests JdkPins, which finds the JDK version a project pins
 * and the file and line that pin it. files() takes a fresh list of the temporary folder's regular
 * files as root-relative paths, so each call sees only what was written before it.
 */
package com.altatix.projectmodel.jvm

import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.isRegularFile
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JvmBuildWrappersTest {
    @TempDir
    lateinit var root: Path

    /**
     * Creates parent folders, and writes an empty file unless text is given.
     */
    private fun write(path: String, text: String = "") =
        root.resolve(path).also { it.parent.createDirectories() }.writeText(text)

    /**
     * Files.walk is closed by use once its paths are collected.
     */
    private fun files() = ProjectFiles(root, Files.walk(root).use { paths ->
        paths.filter { it.isRegularFile() }.map { root.relativize(it).toString() }.toList()
    })

    @Test
    fun `builds run their own wrapper, from a module too, else the installed tool`() {
        // With no wrappers present, the installed gradle and mvn are used, and there is no Maven
        // wrapper folder.
        assertEquals(listOf("gradle", "mvn", null), files().let {
            listOf(BuildWrappers.gradle("", it), BuildWrappers.maven("mod", it), BuildWrappers.mavenWrapperDir("mod", it))
        })
        write("gradlew")
        write("mvnw")
        // With mvnw at the root, module mod runs ../mvnw and mod/sub runs ../../mvnw, and mod's
        // wrapper folder is "", the root.
        assertEquals(listOf("./gradlew", "./gradlew", "./mvnw", "../mvnw", "../../mvnw", ""), files().let {
            listOf(
                BuildWrappers.gradle("", it), BuildWrappers.gradleWrapper("", it), BuildWrappers.maven("", it),
                BuildWrappers.maven("mod", it), BuildWrappers.maven("mod/sub", it), BuildWrappers.mavenWrapperDir("mod", it),
            )
        })
        // gradleWrapper for module mod is null even though gradlew sits at the root, while the
        // Maven wrapper was found above the module.
        assertEquals(null, BuildWrappers.gradleWrapper("mod", files()))
    }

    @Test
    fun `JdkPins reads toolchains in Groovy scripts, legacy java-version and tool-versions, and nothing pins null`() {
        // Nothing in the project pins a JDK, so the answer is null.
        assertEquals(null, JdkPins.of("", files()))
        write(".java-version", "1.8.0\n")
        // The legacy version 1.8.0 reads as 8, and the evidence names .java-version.
        assertEquals("8" to ".java-version", JdkPins.of("", files())!!.let { it.value.text to it.evidence.file })
        write(".tool-versions", "java temurin-21.0.2+13.0.LTS\n")
        // The java entry in .tool-versions, temurin-21.0.2+13.0.LTS, gives 21 and wins over
        // .java-version.
        assertEquals("21", JdkPins.of("", files())!!.value.text)
        write("build-logic/convention/build.gradle",
            "java {\n    toolchain {\n        languageVersion = JavaLanguageVersion.of(11)\n    }\n}\n")
        assertEquals(Triple("11", "build-logic/convention/build.gradle", 3),
            JdkPins.of("", files())!!.let { Triple(it.value.text, it.evidence.file, it.evidence.line) })
        // After that script is deleted, a toolchain in deep/er/build.gradle is not picked up, and
        // .tool-versions' 21 returns.
        root.resolve("build-logic/convention/build.gradle").deleteExisting()
        write("deep/er/build.gradle", "java { toolchain { languageVersion = JavaLanguageVersion.of(11) } }\n")
        assertEquals("21", JdkPins.of("", files())!!.value.text)
    }
}
