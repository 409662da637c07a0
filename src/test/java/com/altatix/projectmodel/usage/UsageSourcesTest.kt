/*
 * Builds a throwaway repository and home directory, writes the files that each usage source reads,
 * and compares the whole result with an exact expected value. The first test feeds every kind of
 * source into one context and expects UsageSources.read to return seven usages with weights 50,
 * 40, 40, 30, 30, 20 and 10, each carrying its file and line. The second test checks which
 * directory's pin ToolVersions.of keeps for each kind, from a subdirectory up to the root.
 */
package com.altatix.projectmodel.usage

import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.version.Version
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UsageSourcesTest {

    /**
     * JUnit gives each test a fresh directory, so files written in one test never reach the other.
     */
    @TempDir
    lateinit var temp: Path

    /**
     * Expected paths are built on the real path. The SDKMAN case expects a link's target, so the
     * expected values must carry no symlinks either.
     */
    private val root: Path get() = temp.toRealPath().resolve("repo")
    private val home: Path get() = temp.toRealPath().resolve("home")

    /**
     * Files.writeString needs the parent directory to exist, so it is created first.
     */
    private fun write(path: Path, text: String): Path {
        Files.createDirectories(path.parent)
        Files.writeString(path, text)
        return path
    }

    @Test
    fun `read gathers the IDEs', the project's, the terminal's and the managers' claims with their weights`() {
        // The directory exists so that the $USER_HOME$ path in jdk.table.xml resolves to it.
        val corretto = Files.createDirectories(home.resolve(".jdks/corretto-17.0.9"))
        write(
            home.resolve(".config/JetBrains/IntelliJIdea2024.1/options/jdk.table.xml"),
            """
            <application><component name="ProjectJdkTable"><jdk version="2">
              <name value="corretto-17" /><type value="JavaSDK" />
              <homePath value="${'$'}USER_HOME${'$'}/.jdks/corretto-17.0.9" />
            </jdk></component></application>
            """.trimIndent(),
        )
        // misc.xml names the SDK "corretto-17", which matches the name in the IDE's JDK table. The
        // expected line, 2, is the component line.
        write(
            root.resolve(".idea/misc.xml"),
            "<project version=\"4\">\n" +
                "  <component name=\"ProjectRootManager\" project-jdk-name=\"corretto-17\" project-jdk-type=\"JavaSDK\" />\n" +
                "</project>\n",
        )
        val vscode = Files.createDirectories(root.resolve("jdks/21"))
        // The text has a comment and a trailing comma. Only the JavaSE-21 entry, marked default,
        // with ${workspaceFolder} expanded to the root, is expected. The reported line is 3, the
        // "java.configuration.runtimes" key.
        write(
            root.resolve(".vscode/settings.json"),
            "{\n  // the JDKs\n  \"java.configuration.runtimes\": [\n" +
                "    {\"name\": \"JavaSE-17\", \"path\": \"/nowhere\"},\n" +
                "    {\"name\": \"JavaSE-21\", \"path\": \"\${workspaceFolder}/jdks/21\", \"default\": true},\n  ]\n}\n",
        )
        write(root.resolve(".tool-versions"), "# pins\njava temurin-21.0.2\n")
        write(root.resolve(".nvmrc"), "20.11.0\n")
        val gradle = Files.createDirectories(root.resolve("jdks/gradle"))
        write(root.resolve("gradle.properties"), "org.gradle.parallel=true\norg.gradle.java.home=jdks/gradle\n")
        val terminal = Files.createDirectories(home.resolve("jdk-22"))
        // The ~ in the export is expected to expand to home, and the file is shown as "~/.zshrc".
        write(home.resolve(".zshrc"), "alias ll='ls -l'\nexport JAVA_HOME=~/jdk-22\n")
        val sdkman = Files.createDirectories(home.resolve(".sdkman/candidates/java/21.0.2-tem"))
        // The expected path is the target, 21.0.2-tem, and no line is given.
        Files.createSymbolicLink(home.resolve(".sdkman/candidates/java/current"), sdkman)

        val files = ProjectFiles(root, emptyList())
        // The environment's JAVA_HOME points at the same JDK as the .zshrc export.
        val context = UsageContext("gradle", "", files, root, home, mapOf("JAVA_HOME" to terminal.toString()))

        assertEquals(
            listOf(
                Usage("jdk", 50, "Gradle runs on it (org.gradle.java.home)", gradle.toString(), file = "gradle.properties", line = 2),
                Usage("jdk", 40, "IntelliJ's project SDK for this project", corretto.toString(), file = ".idea/misc.xml", line = 2),
                Usage("jdk", 40, "VS Code builds this project with it", vscode.toString(), file = ".vscode/settings.json", line = 3),
                Usage("jdk", 30, "the project's .tool-versions names it", null, Version.parse("21.0.2"), "Temurin", ".tool-versions", 2),
                Usage("node", 30, "the project's .nvmrc names it", null, Version.parse("20.11.0"), null, ".nvmrc", 1),
                Usage("jdk", 20, "your terminal's JAVA_HOME", terminal.toString(), file = "~/.zshrc", line = 2),
                Usage("jdk", 10, "SDKMAN's default", sdkman.toString(), file = "~/.sdkman/candidates/java/current"),
            ),
            UsageSources().read(context),
        )
    }

    @Test
    fun `ToolVersions takes the nearest pin per kind and nothing from lts or system`() {
        // nodejs and golang are expected under the kinds "node" and "go".
        write(root.resolve(".tool-versions"), "nodejs 18.19.0\ngolang 1.21.5\n")
        write(root.resolve("svc/.sdkmanrc"), "# sdk env\njava=17.0.9-zulu\n")
        write(root.resolve("svc/app/mise.toml"), "[env]\nX = \"1\"\n\n[tools]\npython = \"3.12\"\n")
        // lts/iron gives no version, so node falls back to the root's 18.19.0.
        write(root.resolve("svc/app/.nvmrc"), "lts/iron\n")
        // system gives no version, so jdk falls back to svc/.sdkmanrc, version 17.0.9 with vendor
        // Zulu.
        write(root.resolve("svc/app/.java-version"), "system\n")
        // This is nearer to svc/app than the root's golang 1.21.5, so 1.22.1 wins.
        write(root.resolve("svc/app/.go-version"), "1.22.1\n")

        assertEquals(
            mapOf(
                "python" to ToolVersions.Pin("python", Version.parse("3.12")!!, null,
                    Evidence("svc/app/mise.toml", 5, "the project's mise.toml")),
                "go" to ToolVersions.Pin("go", Version.parse("1.22.1")!!, null,
                    Evidence("svc/app/.go-version", 1, "the project's .go-version")),
                "jdk" to ToolVersions.Pin("jdk", Version.parse("17.0.9")!!, "Zulu",
                    Evidence("svc/.sdkmanrc", 2, "SDKMAN's .sdkmanrc")),
                "node" to ToolVersions.Pin("node", Version.parse("18.19.0")!!, null,
                    Evidence(".tool-versions", 1, "the project's .tool-versions")),
            ),
            ToolVersions.of("svc/app", ProjectFiles(root, emptyList())),
        )
    }
}
