package com.altatix.projectmodel.machine

import com.altatix.projectmodel.PropertiesFile
import com.altatix.projectmodel.version.Version
import java.nio.file.Files

/**
 * Finds JDKs.
 *
 * Most roots are version-numbered folders: macOS keeps one folder per JDK under
 * `/Library/Java/JavaVirtualMachines`, and the managers repeat the shape. Homebrew's cellar is matched
 * by formula name; `JAVA_HOME`, `PATH` and the IDE SDK lists catch the rest.
 *
 * The version comes from the `release` file, falling back to asking `java -version`.
 */
class JdkFinder : HomeFinder(Install.JDK) {

    override fun locations(context: FinderContext): List<Location> {
        val managers = context.managers
        return listOf(
            VersionFolders("macOS", root = { it.system("Library/Java/JavaVirtualMachines") }),
            VersionFolders(
                "your Library",
                root = { it.home.resolve("Library/Java/JavaVirtualMachines") },
            ),
            VersionFolders(
                "SDKMAN", root = { managers.sdkman.resolve("candidates/java") },
            ),
            VersionFolders(
                "Gradle", root = { managers.gradle.resolve("jdks") },
            ),
            VersionFolders(
                "IntelliJ", root = { it.home.resolve(".jdks") },
            ),
            VersionFolders(
                "asdf", root = { managers.asdf.resolve("installs/java") },
            ),
            VersionFolders(
                "mise", root = { managers.mise.resolve("installs/java") },
            ),
            Cellar(
                formula = { it == "openjdk" || it.startsWith("openjdk@") },
                inner = "libexec/openjdk.jdk",
            ),
            VersionFolders(
                "system", root = { it.system("usr/lib/jvm") },
            ),
            KnownFolders("JetBrains IDE", { context ->
                JetBrainsSdks.of(context.home)
                    .filter { it.type == "JavaSDK" }
                    .map { it.home }
            }),
            KnownFolders("Android Studio", { listOf(it.system("Applications/Android Studio.app/Contents/jbr")) }),
            VersionFolders(
                "jenv", root = { managers.jenv.resolve("versions") },
            ),
            HomeVariable("JAVA_HOME"),
            OnPath("java"),
        )
    }

    /** Returns null unless the candidate has a runnable `bin/java` and a `bin/javac`. */
    override suspend fun read(candidate: Candidate, context: FinderContext): Install? {
        // Looks in the home, its subfolders, and macOS bundle `Contents/Home` layouts.
        val home = sequenceOf(candidate.home)
            .plus(context.folders(candidate.home).asSequence()
                .filter { it.fileName.toString() != "Contents" })
            .flatMap { sequenceOf(it, it.resolve("Contents/Home")) }
            .firstOrNull { context.runnable(it.resolve("bin/java")) != null } ?: return null

        // The search above kept only the folder, so this asks again for the executable's path.
        val java = context.runnable(home.resolve("bin/java")) ?: return null
        // A runtime without a compiler is not counted as a JDK.
        if (!Files.isRegularFile(home.resolve("bin/javac"))) return null
        val release = context.text(home.resolve("release"))
        val said = release?.let { PropertiesFile.unquoted(it, "JAVA_VERSION") }
        // Some release files write the update number after an underscore.
        val version = said?.replace('_', '.')?.let(Version::parse)
            ?: context.probe.version(java, listOf("-version"))
        // Early-access builds say so in the version or the folder name.
        val folder = context.real(candidate.home).fileName?.toString() ?: ""
        // The folder name is taken after links are followed, so a linked folder is judged by its
        // target's name.
        val preRelease = listOfNotNull(said, folder).any { EARLY.containsMatchIn(it) }
        // The version stays null when neither the release file nor the probe gave one.
        return Install(
            kind, version?.modern(), context.real(home).toString(), java.toString(),
            candidate.source, JdkVendor.of(release, folder), preRelease,
        )
    }

    /** Drops the legacy leading 1 from versions like 1.8.0. */
    private fun Version.modern(): Version =
        if (major == 1 && parts.size > 1) Version(parts.drop(1)) else this

    private companion object {
        /**
         * Matches "ea" only as its own token: at the start or after -, ., + or _, and before the
         * end, a separator or a digit. So "21-ea" and "17.0.1+12-ea" match, but "release" does
         * not.
         */
        val EARLY = Regex("(?i)(^|[-.+_])ea($|[-.+_\\d])")
    }

}
