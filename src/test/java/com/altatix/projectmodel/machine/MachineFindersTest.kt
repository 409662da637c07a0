/*
 * Checks the install finders against fake install trees under a temporary folder, with "home" and
 * "sys" folders standing for the user's home and the system root. The probe stub answers every
 * version query with 23. Any other version in the results must therefore come from a release file,
 * a VERSION file or a folder name. context builds the FinderContext each finder reads; only its
 * environment differs between calls.
 */
package com.altatix.projectmodel.machine

import com.altatix.projectmodel.version.Version
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MachineFindersTest {

    @TempDir
    lateinit var temp: Path

    /**
     * toRealPath resolves links in the temporary path, so the expected path strings are built from
     * the same real form as the paths under test.
     */
    private val root: Path get() = temp.toRealPath()
    private val home: Path get() = root.resolve("home")
    private val system: Path get() = root.resolve("sys")

    /** Answers every probe with 23. */
    private val probe = object : VersionProbe {
        override suspend fun version(program: Path, args: List<String>): Version? = Version.parse("23")
    }

    /**
     * Only the environment variables vary. The other arguments are fixed for every test.
     */
    private fun context(environment: Map<String, String> = emptyMap()) =
        FinderContext(home, system, environment, null, { null }, probe)

    /**
     * Parent folders are created, text is written, and the execute bit is set only when runnable
     * is true. The path is returned so callers can use it again.
     */
    private fun write(path: Path, text: String = "", runnable: Boolean = false): Path {
        Files.createDirectories(path.parent)
        Files.writeString(path, text)
        if (runnable) path.toFile().setExecutable(true)
        return path
    }

    @Test
    fun `JdkFinder reads version and vendor, marks early access, needs javac and keeps a home once`() = runBlocking {
        val jvm = system.resolve("usr/lib/jvm")
        val temurin = jvm.resolve("temurin-21")
        write(temurin.resolve("bin/java"), runnable = true)
        write(temurin.resolve("bin/javac"), runnable = true)
        // The release file supplies version 21.0.2, and its IMPLEMENTOR value is expected to be
        // reported as vendor "Temurin".
        write(temurin.resolve("release"), "JAVA_VERSION=\"21.0.2\"\nIMPLEMENTOR=\"Eclipse Adoptium\"\n")
        // No release file: the version is probed, early access is read from the folder's name.
        val early = jvm.resolve("jdk-23-ea")
        write(early.resolve("bin/java"), runnable = true)
        write(early.resolve("bin/javac"), runnable = true)
        // jre-17 has java but no javac, so it must not appear in the results.
        write(jvm.resolve("jre-17/bin/java"), runnable = true)

        // JAVA_HOME names temurin, which the finder also finds under usr/lib/jvm. The expected
        // list holds it only once.
        val found = JdkFinder().find(context(mapOf("JAVA_HOME" to temurin.toString())))

        // Order matters in this comparison. The early-access JDK gets 23 from the probe and is
        // marked preRelease because of "-ea" in its name.
        assertEquals(
            listOf(
                Install("jdk", Version.parse("23"), early.toString(), "$early/bin/java", "system", null, true),
                Install("jdk", Version.parse("21.0.2"), temurin.toString(), "$temurin/bin/java", "system", "Temurin", false),
            ),
            found,
        )
    }

    @Test
    fun `GoFinder reads the VERSION file and NodeFinder the version folder's name`() = runBlocking {
        val go = system.resolve("usr/local/go")
        write(go.resolve("bin/go"), runnable = true)
        // The first line "go1.22.1" gives version 1.22.1. The second line is not part of the
        // version.
        write(go.resolve("VERSION"), "go1.22.1\ntime 2024-03-01T00:00:00Z\n")
        // A go1.23rc1 build under ~/sdk is expected as version 1.23 with preRelease set.
        val rc = home.resolve("sdk/go1.23rc1")
        write(rc.resolve("bin/go"), runnable = true)
        write(rc.resolve("VERSION"), "go1.23rc1\n")
        // The nvm folder name v20.11.0 gives 20.11.0. Had the probe been used, the version would
        // have been 23.
        val node = home.resolve(".nvm/versions/node/v20.11.0")
        write(node.resolve("bin/node"), runnable = true)

        assertEquals(
            listOf(
                Install("go", Version.parse("1.22.1"), go.toString(), "$go/bin/go", "go.dev's installer"),
                Install("go", Version.parse("1.23"), rc.toString(), "$rc/bin/go", "~/sdk", preRelease = true),
            ),
            GoFinder().find(context()),
        )
        assertEquals(
            listOf(Install("node", Version.parse("20.11.0"), node.toString(), "$node/bin/node", "nvm")),
            NodeFinder().find(context()),
        )
    }
}
