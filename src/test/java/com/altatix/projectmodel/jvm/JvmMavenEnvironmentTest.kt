/*
 * Checks the JDK, Maven and JAVA_HOME facts that EnvironmentReader reports for a module in mod/
 * under a parent pom at the root. pom builds a minimal pom whose properties block makes line
 * numbers predictable. read always describes the module with mod/pom.xml as its manifest. The test
 * rewrites the module pom and deletes mvnw between reads to show how the release source, the
 * chosen JDK and the Maven check change.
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

class JvmMavenEnvironmentTest {
    @TempDir
    lateinit var root: Path

    private fun write(path: String, text: String) =
        root.resolve(path).also { it.parent.createDirectories() }.writeText(text)

    private fun pom(properties: String, parent: String = "") =
        "<project>\n$parent  <artifactId>x</artifactId>\n  <properties>\n$properties  </properties>\n</project>\n"

    /**
     * Every read uses the module "mod" and no user choices.
     */
    private fun read(machine: TestMachine): EnvironmentResponse = runBlocking {
        val files = Files.walk(root).use { paths ->
            paths.filter { it.isRegularFile() }.map { root.relativize(it).toString() }.toList()
        }
        EnvironmentReader(machine).read(root, files, EnvProject("mod", "maven", "mod", "mod/pom.xml"), emptyMap())!!
    }

    private fun EnvironmentResponse.facet(id: String) = facets.single { it.id == id }
    private fun EnvironmentResponse.check(key: String) = checks.single { it.key == key }

    @Test
    fun `a module's release comes from its pom or its parent, and its wrapper from the folder above`() {
        // maven.compiler.source in the parent outranks java.version in the module; 1.8 is release 8.
        write("pom.xml", pom("    <maven.compiler.source>1.8</maven.compiler.source>\n"))
        // The module names a parent, which brings the root pom.xml into the lookup; its
        // maven.compiler.source outranks the module's java.version 11.
        write("mod/pom.xml", pom("    <java.version>11</java.version>\n",
            parent = "  <parent>\n    <artifactId>p</artifactId>\n  </parent>\n"))
        // mvnw sits one folder above the module and has no execute bit, while the wrapper
        // properties give Maven 3.9.6.
        write("mvnw", "#!/bin/sh\n")
        write(".mvn/wrapper/maven-wrapper.properties",
            "distributionUrl=https://repo.maven.apache.org/maven2/org/apache/maven/apache-maven/3.9.6/apache-maven-3.9.6-bin.zip\n")
        // JAVA_HOME points at a path that is never created. Two JDKs are installed.
        val machine = TestMachine(
            listOf(install("jdk", "8.0.402"), install("jdk", "17.0.9")),
            variables = mapOf("JAVA_HOME" to root.resolve("gone").toString()),
        )

        val parent = read(machine)
        val jdk = parent.facet("jdk")
        assertEquals(listOf("8 or newer", "pom.xml", 4, "8.0.402", "ready"),
            listOf(jdk.configured, jdk.file, jdk.line, jdk.version, jdk.state))
        assertEquals("ready", parent.check("jdk").status)
        assertEquals("3.9.6 (wrapper)" to ".mvn/wrapper/maven-wrapper.properties",
            parent.facet("maven").version to parent.facet("maven").file)
        assertEquals("mvnw" to "missing", parent.check("wrapper").file to parent.check("wrapper").status)
        assertEquals("mismatched" to "weakens",
            parent.check("terminal-java-home").let { it.status to it.impact })

        // The module's own maven.compiler.release wins, and is at least that release.
        write("mod/pom.xml", pom("    <maven.compiler.release>17</maven.compiler.release>\n"))
        val own = read(machine).facet("jdk")
        assertEquals(listOf("17 or newer", "mod/pom.xml", 4, "17.0.9"), listOf(own.configured, own.file, own.line, own.version))
        // A machine holding only JDK 11 cannot meet "17 or newer".
        val old = read(TestMachine(listOf(install("jdk", "11.0.2"))))
        assertEquals("mismatched", old.check("jdk").status)

        // Without a wrapper the build needs an installed Maven.
        root.resolve("mvnw").deleteExisting()
        // With mvnw deleted, the wrapper properties file alone no longer spares the build an
        // installed Maven.
        val bare = read(machine)
        assertEquals("missing" to "brew install maven", bare.check("maven").let { it.status to it.fix?.command })
        assertEquals("missing", bare.facet("maven").state)
        // An mvn program on the machine is enough for the maven check.
        assertEquals("ready", read(TestMachine(programs = setOf("mvn"))).check("maven").status)
    }
}
