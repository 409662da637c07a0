/*
 * Checks the JDK, Gradle, Kotlin and wrapper facts that EnvironmentReader reports for a Gradle
 * project built in a temporary folder. Each test writes files under root, then calls read, which
 * lists every regular file and passes that listing, one fixed Gradle project and a faked machine
 * to EnvironmentReader. Results are looked up by id through facet and check. Because read lists
 * the folder again on every call, a test can delete, rewrite or chmod files between reads and see
 * the answer change.
 */
package com.altatix.projectmodel.jvm

import com.altatix.client.response.EnvironmentResponse
import com.altatix.projectmodel.TestMachine
import com.altatix.projectmodel.TestMachine.Companion.install
import com.altatix.projectmodel.environment.EnvProject
import com.altatix.projectmodel.environment.EnvironmentReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.isRegularFile
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JvmGradleEnvironmentTest {
    /**
     * JUnit makes a fresh folder for each test method, so no test sees another's files.
     */
    @TempDir
    lateinit var root: Path

    /**
     * Parent folders are made first, so nested paths such as gradle/wrapper/... can be written in
     * one call. An existing file is overwritten.
     */
    private fun write(path: String, text: String) =
        root.resolve(path).also { it.parent.createDirectories() }.writeText(text)

    /**
     * chosen maps a facet id to a path the user picked, and empty means no pick. The !! makes the
     * test fail if the reader gives null for this project.
     */
    private fun read(machine: TestMachine, chosen: Map<String, String> = emptyMap()): EnvironmentResponse = runBlocking {
        // use closes the walk's stream. Folders are dropped, and each path is made relative, for
        // example "gradle/wrapper/gradle-wrapper.properties".
        val files = Files.walk(root).use { paths ->
            paths.filter { it.isRegularFile() }.map { root.relativize(it).toString() }.toList()
        }
        // Every read in this class uses the same project, so only the files on disk, the machine
        // and chosen differ between calls.
        EnvironmentReader(machine).read(root, files, EnvProject("app", "gradle", "", "build.gradle.kts"), chosen)!!
    }

    /**
     * single throws on zero matches or more than one, so each lookup also checks that the id is
     * unique.
     */
    private fun EnvironmentResponse.facet(id: String) = facets.single { it.id == id }
    private fun EnvironmentResponse.check(key: String) = checks.single { it.key == key }

    @Test
    fun `the JDK pin follows the daemon criteria, a build script toolchain, sdkman, tool-versions, java-version`() {
        // Five JDK pin sources are present at once; the loop below removes them one by one.
        write("gradle/gradle-daemon-jvm.properties", "toolchainVersion=21\n")
        write("build.gradle.kts", "plugins {\n    kotlin(\"jvm\")\n}\nkotlin {\n    jvmToolchain(17)\n}\n")
        write(".sdkmanrc", "java=11.0.22-tem\n")
        write(".tool-versions", "nodejs 20.1.0\njava 22.0.1\n")
        write(".java-version", "1.8\n")
        // The only JDK installed is 17, so the configured value comes from the files and not from
        // what is installed.
        val machine = TestMachine(listOf(install("jdk", "17.0.9")))
        val expected = listOf(
            Triple("21", "gradle/gradle-daemon-jvm.properties", 1),
            Triple("17", "build.gradle.kts", 5),
            Triple("11", ".sdkmanrc", 1),
            Triple("22", ".tool-versions", 2),
            Triple("8", ".java-version", 1),
        )
        // Each pass checks that the highest remaining source wins, then deletes it so the next
        // entry becomes the highest. Reordering the list would break the test.
        for ((version, file, line) in expected) {
            val jdk = read(machine).facet("jdk")
            assertEquals(Triple(version, file, line), Triple(jdk.configured, jdk.file, jdk.line))
            root.resolve(file).deleteExisting()
        }
        // With every source deleted, no pin is configured.
        assertEquals(null, read(machine).facet("jdk").configured)
    }

    @Test
    fun `a wrapper build reports its Gradle, Kotlin and JDK, and what its wrapper lacks`() {
        // The colon is escaped as properties files require. The version 8.7 comes from the
        // distribution's file name and is labelled as coming from the wrapper.
        write("gradle/wrapper/gradle-wrapper.properties",
            "distributionUrl=https\\://services.gradle.org/distributions/gradle-8.7-bin.zip\n")
        // The Kotlin version is read from the version catalog's [versions] table.
        write("gradle/libs.versions.toml", "[versions]\nkotlin = \"2.0.21\"\n")
        write(".java-version", "17\n")
        // gradlew is written without the execute bit and no wrapper jar exists, so both wrapper
        // checks start as missing.
        write("gradlew", "#!/bin/sh\n")
        val jdk21 = "/opt/jdk-21.0.1"
        // The pin "17" in .java-version is met by 17.0.9, not 21.0.1.
        val machine = TestMachine(listOf(install("jdk", "17.0.9"), install("jdk", "21.0.1")))

        val first = read(machine)
        assertEquals("8.7 (wrapper)" to "gradle/wrapper/gradle-wrapper.properties",
            first.facet("gradle").version to first.facet("gradle").file)
        assertEquals("2.0.21", first.facet("kotlin").version)
        assertEquals("17.0.9" to "ready", first.facet("jdk").version to first.facet("jdk").state)
        assertEquals("ready", first.check("jdk").status)
        assertEquals("missing" to "chmod +x gradlew", first.check("wrapper").status to first.check("wrapper").fix?.command)
        assertEquals("missing", first.check("wrapper-jar").status)

        // Making gradlew executable and adding the jar should turn both wrapper checks to ready on
        // the next read.
        root.resolve("gradlew").toFile().setExecutable(true)
        write("gradle/wrapper/gradle-wrapper.jar", "jar")
        val fixed = read(machine)
        assertEquals(listOf("ready", "ready"), listOf(fixed.check("wrapper").status, fixed.check("wrapper-jar").status))

        // The user's pick is used even when it does not fit the pin.
        val picked = read(machine, mapOf("jdk" to jdk21))
        // The pick is echoed back as both chosen and used, with the reason "your choice".
        assertEquals(listOf(jdk21, jdk21, "your choice"),
            listOf(picked.choice?.chosen, picked.choice?.used, picked.choice?.reason))
        // 21.0.1 does not match the pin 17, so the facet is mismatched and the check blocks.
        assertEquals("mismatched", picked.facet("jdk").state)
        assertEquals("mismatched" to "blocks", picked.check("jdk").status to picked.check("jdk").impact)
    }

    @Test
    fun `a JDK that is missing blocks unless foojay downloads it, and no wrapper needs an installed Gradle`() {
        // A one-line script pins JDK 17, and there is no wrapper at all.
        write("build.gradle.kts", "kotlin { jvmToolchain(17) }\n")

        // On an empty machine the install hint carries the pinned major, 17, and Gradle is needed
        // from the machine because no wrapper exists.
        val none = read(TestMachine())
        assertEquals("missing" to "brew install openjdk@17", none.check("jdk").status to none.check("jdk").fix?.command)
        assertEquals("missing" to "brew install gradle", none.check("gradle").status to none.check("gradle").fix?.command)
        assertEquals("missing", none.facet("gradle").state)

        // Only JDK 21 is present, against a pin of 17, and a gradle program is on the machine.
        val other = TestMachine(listOf(install("jdk", "21.0.1")), programs = setOf("gradle"))
        assertEquals("mismatched" to "blocks", read(other).check("jdk").let { it.status to it.impact })
        assertEquals("ready", read(other).check("gradle").status)
        // An installed Gradle found as a program is reported with the version text "installed".
        assertEquals("installed", read(other).facet("gradle").version)

        // Once the foojay resolver plugin is declared in settings, the same mismatch drops from
        // blocks to weakens.
        write("settings.gradle.kts",
            "plugins {\n    id(\"org.gradle.toolchains.foojay-resolver-convention\") version \"0.8.0\"\n}\n" +
                "rootProject.name = \"app\"\n")
        assertEquals("mismatched" to "weakens", read(other).check("jdk").let { it.status to it.impact })
    }
}
