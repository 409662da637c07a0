package com.altatix.projectmodel.jvm

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.PropertiesFile
import com.altatix.projectmodel.Resolver
import com.altatix.projectmodel.ResolverChain
import com.altatix.projectmodel.usage.ToolVersionsPin
import com.altatix.projectmodel.version.SameLine
import com.altatix.projectmodel.version.Version
import com.altatix.projectmodel.version.VersionRange
import com.altatix.sourceparser.SyntaxParser

/**
 * Which pin files name the JDK, as a candidate ladder in
 * precedence order — Gradle's daemon criteria, toolchains declared in build scripts
 * (root-level or buildSrc/build-logic), SDKMAN, asdf `.tool-versions`, then jenv's
 * `.java-version` (a legacy `1.8` means major `8`). When nothing pins a version the
 * file-less fallback is chosen and [of] answers `null`.
 */
object JdkPins {
    /** the resolved JDK pin: the value, the file that wins, and the line inside it.
     * `null` when nothing pins a version. */
    fun of(dir: String, files: FolderView): Decided<VersionRange>? =
        chain.resolve(dir, files).chosen.takeIf { it.evidence.file != null }

    /**
     * The list order is the precedence order. The fallback has no file, so [of] drops it and its
     * empty Version never reaches callers.
     */
    private val chain = ResolverChain<VersionRange>(
        listOf(
            DaemonJvm(),
            ScriptToolchain(),
            Sdkmanrc(),
            ToolVersionsPin("jdk", line = { Version(listOf(it.major)) }),
            JavaVersionFile(),
        ),
        fallback = Decided(SameLine(Version(emptyList())), Evidence(null, null, "")),
    )

    private class DaemonJvm : Resolver<VersionRange> {
        override fun candidates(dir: String, files: FolderView): List<Decided<VersionRange>> {
            val path = ProjectFiles.join(dir, "gradle/gradle-daemon-jvm.properties")
            val text = files.read(path) ?: return emptyList()
            // A missing file, key or unparsable value gives no candidate, and the chain moves on.
            // The parsed version is kept whole, not cut to its first part as the other sources do.
            val major = PropertiesFile.value(text, "toolchainVersion")
                ?.let(Version::parse) ?: return emptyList()
            return listOf(
                Decided(
                    SameLine(major),
                    Evidence(path, PropertiesFile.lineOf(text, "toolchainVersion"), "Gradle's daemon JVM criteria"),
                ),
            )
        }
    }

    private class ScriptToolchain : Resolver<VersionRange> {
        override fun candidates(dir: String, files: FolderView): List<Decided<VersionRange>> {
            // shallowest scripts first; deeper ones only from buildSrc or build-logic
            val scripts = (files as? ProjectFiles)?.under(dir).orEmpty()
                .filter {
                    (it.endsWith(".gradle.kts") || it.endsWith(".gradle")) &&
                        (it.count { c -> c == '/' } <= 1 ||
                            it.startsWith("buildSrc/") || it.startsWith("build-logic/"))
                }
                .sortedWith(compareBy({ it.count { c -> c == '/' } }, { it }))
                .take(MAX_SCRIPTS)
            // The first script with a toolchain wins; later scripts are never read.
            for (relative in scripts) {
                val hit = toolchain(ProjectFiles.join(dir, relative), files) ?: continue
                return listOf(hit)
            }
            return emptyList()
        }

        /** the first integer literal inside the smallest toolchain call in a build script. */
        private fun toolchain(path: String, files: FolderView): Decided<VersionRange>? {
            val text = files.read(path) ?: return null
            // A cheap substring test, so files naming neither call are never parsed.
            if (NAMES.none { it in text }) return null
            val tree = runCatching {
                // .gradle is Groovy, .gradle.kts is Kotlin; a parse failure means no pin
                SyntaxParser.parse(if (path.endsWith(".kts")) "kotlin" else "groovy", text)
            }.getOrNull() ?: return null
            // Matching is by text prefix, so a wrapping statement also matches. The smallest span
            // picks the call itself. With several calls in one file, the smallest wins, not the
            // first.
            val call = tree.root.walk()
                .filter { it.children.isNotEmpty() && CALLS.any { call -> tree.text(it).startsWith(call) } }
                .minByOrNull { it.endByte - it.startByte } ?: return null
            // For example, jvmToolchain(17) gives 17 and JavaLanguageVersion.of(21) gives 21.
            val number = call.walk().firstOrNull { it.children.isEmpty() && tree.text(it).toIntOrNull() != null }
                ?: return null
            val major = Version.parse(tree.text(number)) ?: return null
            return Decided(
                SameLine(major),
                Evidence(path, call.startLine, "a toolchain in ${path.substringAfterLast('/')}"),
            )
        }

        private companion object {
            val NAMES = setOf("jvmToolchain", "JavaLanguageVersion.of")
            /**
             * The trailing space also matches Groovy's paren-less form, `jvmToolchain 17`.
             */
            val CALLS = NAMES.flatMap { listOf("$it(", "$it ") }
            const val MAX_SCRIPTS = 40
        }
    }

    private class Sdkmanrc : Resolver<VersionRange> {
        override fun candidates(dir: String, files: FolderView): List<Decided<VersionRange>> {
            // The nearest .sdkmanrc with a parsable java entry wins. A file without one does not
            // stop the upward search.
            for (at in files.upwards(dir)) {
                val path = ProjectFiles.join(at, ".sdkmanrc")
                val text = files.read(path) ?: continue
                val version = PropertiesFile.value(text, "java")?.let(Version::parse) ?: continue
                // Only the major is kept, so java=17.0.2 pins 17.
                return listOf(
                    Decided(
                        SameLine(Version(listOf(version.major))),
                        Evidence(path, PropertiesFile.lineOf(text, "java"), "SDKMAN's .sdkmanrc"),
                    ),
                )
            }
            return emptyList()
        }
    }

    private class JavaVersionFile : Resolver<VersionRange> {
        override fun candidates(dir: String, files: FolderView): List<Decided<VersionRange>> {
            for (at in files.upwards(dir)) {
                val path = ProjectFiles.join(at, ".java-version")
                // The whole trimmed file is the version, so the evidence line is always 1.
                val raw = files.read(path)?.trim() ?: continue
                val parsed = Version.parse(raw) ?: continue
                // jenv accepts both `8` and the legacy `1.8`; the legacy form reads as its second part
                val major = if (parsed.major == 1) parsed.parts.getOrElse(1) { 1 } else parsed.major
                return listOf(
                    Decided(SameLine(Version(listOf(major))), Evidence(path, 1, ".java-version")),
                )
            }
            return emptyList()
        }
    }
}
