package com.altatix.projectmodel.environment

import com.altatix.client.response.CheckResponse
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.TestMachine
import com.altatix.projectmodel.TestMachine.Companion.install
import com.altatix.projectmodel.usage.Usage
import com.altatix.projectmodel.usage.UsageSource
import com.altatix.projectmodel.usage.UsageSources
import com.altatix.projectmodel.version.PythonRange
import com.altatix.projectmodel.version.VersionRange
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.nio.file.Path

class EnvironmentBasicsTest {
    @Test
    fun `chosen toolchains become the child process's variables, their bin folders ahead of PATH`() {
        // The rust home's last path segment, stable-x86_64, becomes RUSTUP_TOOLCHAIN.
        val env = ToolchainEnvironment.of(
            mapOf("jdk" to "/jdk", "go" to "/go", "rust" to "/rustup/toolchains/stable-x86_64", "node" to "/node"),
            path = "/usr/bin",
        )
        assertEquals("/jdk", env["JAVA_HOME"])
        assertEquals("/go", env["GOROOT"])
        assertEquals("stable-x86_64", env["RUSTUP_TOOLCHAIN"])
        // PATH puts the jdk, node and go bin folders, in that order, ahead of the given path. That
        // order is not the map's order, and rust adds no folder.
        assertEquals(listOf("/jdk/bin", "/node/bin", "/go/bin", "/usr/bin").joinToString(File.pathSeparator), env["PATH"])
        // With no toolchains chosen, the result is an empty map, so not even PATH is set.
        assertEquals(emptyMap<String, String>(), ToolchainEnvironment.of(emptyMap(), "/usr/bin"))
    }

    /**
     * A requirement with only a key and the keys it waits on. Its check answers null, so only the
     * ordering is exercised.
     */
    private class Step(override val key: String, override val after: Set<String> = emptySet()) : Requirement {
        override suspend fun check(context: RuleContext): CheckResponse? = null
    }

    @Test
    fun `requirements answer after the keys they wait on, unknown keys ignored, a cycle refused`() {
        // "gone" names no step and is ignored. node waits on nothing and comes first, manager
        // waits on node, and packages waits on both, so it comes last.
        val sorted = RequirementOrder.sort(
            listOf(Step("packages", setOf("manager", "node")), Step("manager", setOf("node", "gone")), Step("node")),
        )
        assertEquals(listOf("node", "manager", "packages"), sorted.map { it.key })
        // Two steps that wait on each other make sort throw IllegalStateException.
        assertThrows<IllegalStateException> {
            RequirementOrder.sort(listOf(Step("a", setOf("b")), Step("b", setOf("a"))))
        }
    }

    private fun pick(chosen: Map<String, String>, vararg usages: Usage): Toolchain.Picked = runBlocking {
        val machine = TestMachine(listOf(install("jdk", "11", "/a"), install("jdk", "17", "/b"), install("jdk", "21", "/c")))
        val context = RuleContext(
            EnvProject("maven:.", "maven", "", "pom.xml"), ProjectFiles(Path.of("/nowhere"), emptyList()), machine,
            chosen, UsageSources(listOf(UsageSource { usages.toList() })),
        )
        val asked = Decided<VersionRange>(PythonRange.parse(">=17"), Evidence("pom.xml", 3, "<maven.compiler.release> in the pom"))
        Toolchain("jdk", "JDK", asked).pick(context)
    }

    @Test
    fun `a pick ranks fitting installs first, then usage weight, and a forced usage beats the user's choice`() {
        // With no choice and no usage, 21 and 17 both fit ">=17" and come ahead of 11, the newer
        // first.
        val newest = pick(emptyMap())
        assertEquals(listOf("/c", "/b", "/a"), newest.installs.map { it.home })
        assertTrue(newest.fits)

        // The project usage names /b, so /b is used over the newer /c, and the usage's source,
        // ".java-version", becomes the reason.
        val named = pick(emptyMap(), Usage("jdk", Usage.PROJECT, ".java-version", home = "/b"), Usage("jdk", 30, "x", home = "/a"))
        assertEquals("/b", named.used?.home)
        assertEquals(".java-version", named.reason)

        // The user's choice of /c beats the project usage that names /b.
        val chosen = pick(mapOf("jdk" to "/c"), Usage("jdk", Usage.PROJECT, ".java-version", home = "/b"))
        assertEquals("/c", chosen.used?.home)
        assertEquals("your choice", chosen.reason)

        // A FORCED usage at /a wins over the user's choice of /c, although JDK 11 misses ">=17".
        // So fits is false, and the reason names the key, the file and the line.
        val forced = pick(mapOf("jdk" to "/c"), Usage("jdk", Usage.FORCED, "org.gradle.java.home", "/a", file = "gradle.properties", line = 2))
        assertEquals("/a", forced.used?.home)
        assertFalse(forced.fits)
        assertEquals("org.gradle.java.home at gradle.properties line 2, so your choice here does not move it", forced.reason)
        // Even for a Toolchain with no asked range, the forced install /a is still the one used.
        assertEquals("/a", forced.choice(Toolchain("jdk", "JDK", null)).used)
    }
}
