/*
 * Describes the toolchain a Gradle project needs and checks whether this machine has it. The JDK
 * pin from JdkPins drives a Toolchain pick. The settings script decides whether a missing JDK
 * blocks the build or only weakens it. The wrapper files decide between requiring the wrapper jar
 * and requiring an installed gradle. The version catalog supplies the Kotlin version. The
 * requirements are turned into checks, and the pick, wrapper distribution and catalog become the
 * facets.
 */
package com.altatix.projectmodel.jvm

import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.FacetResponse
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.PropertiesFile
import com.altatix.projectmodel.environment.EnvironmentRule
import com.altatix.projectmodel.environment.FilePresent
import com.altatix.projectmodel.environment.Fixes
import com.altatix.projectmodel.environment.ForcedHome
import com.altatix.projectmodel.environment.ProgramRequirement
import com.altatix.projectmodel.environment.RuleContext
import com.altatix.projectmodel.environment.RunnableFile
import com.altatix.projectmodel.environment.TerminalHome
import com.altatix.projectmodel.environment.TerminalToolchain
import com.altatix.projectmodel.environment.Toolchain
import com.altatix.projectmodel.environment.ToolchainRequirement
import com.altatix.projectmodel.gradle.GradleSettings
import com.altatix.projectmodel.installer.Installers
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Gradle, and the JDK it is built on: the JDK toolchain, the wrapper or an installed Gradle,
 * and the Kotlin version the version catalog names.
 */
public class GradleEnvironment : EnvironmentRule {
    override val kinds: Set<String> = setOf("gradle")

    /**
     * The project is only read here, through context.files, with context.machine consulted for an
     * installed gradle. Every file that is absent or fails to parse yields null rather than an
     * error.
     */
    override suspend fun read(context: RuleContext): EnvironmentResponse {
        val dir = context.project.dir
        val files = context.files
        // The pin is null when the project pins no JDK. A null pin passes a null floor to the
        // installer, leaves the JDK facet's configured, file and line empty, and drops the
        // terminal-jdk requirement.
        val asked = JdkPins.of(dir, files)
        val jdk = Toolchain("jdk", "JDK", asked, nearestLine = true)
        // The pick drives the JDK facet's state. No used JDK gives "missing"; otherwise fits
        // chooses between "ready" and "mismatched".
        val picked = jdk.pick(context)

        // The project's own wrapper, if it has one.
        val wrapper = ProjectFiles.join(dir, "gradlew")
        // This flag chooses which requirement guards Gradle itself. It also lets the Gradle facet
        // report "ready" even when no gradle program is installed.
        val hasWrapper = files.exists(wrapper)

        // The first settings script that is there and parses.
        val settings = listOf("settings.gradle.kts", "settings.gradle").firstNotNullOfOrNull { name ->
            files.read(ProjectFiles.join(dir, name))?.let { GradleSettings.parse(name, it) }
        }

        // Does the settings script add the foojay resolver, so a missing JDK is downloaded and not a
        // failure?
        val foojay = settings?.plugins?.any { "foojay-resolver" in it.id } == true

        // The properties path is kept so the Gradle facet can cite it, but only when a
        // distribution was read from it.
        val properties = ProjectFiles.join(dir, "gradle/wrapper/gradle-wrapper.properties")
        val gradle = files.read(properties)
            ?.let { PropertiesFile.distribution(it, prefix = "gradle-") }

        // The Kotlin version, as the version catalog names it.
        val libs = files.read(ProjectFiles.join(dir, "gradle/libs.versions.toml"))
        // TOML that fails to parse is caught by runCatching, so a broken catalog simply hides the
        // Kotlin facet. Keys are tried in order, and non-string values are skipped. For example,
        // versions.kotlin = "2.0.0" yields "2.0.0" before kotlin-version is looked at.
        val kotlin = libs?.let { toml ->
            runCatching { TOML.readTree(toml) }.getOrNull()?.path("versions")?.let { versions ->
                listOf("kotlin", "kotlin-version", "kotlinVersion").firstNotNullOfOrNull { name ->
                    versions.path(name).takeIf { it.isString }?.asString()
                }
            }
        }

        // listOfNotNull drops a null terminal-jdk entry. The after sets order the checks: the
        // wrapper after jdk, the wrapper jar after the wrapper, and the installed gradle after
        // jdk.
        val requirements = listOfNotNull(
            // gradlew never installs a JDK it is missing: with foojay it downloads at the first
            // build, without it the toolchain resolver just fails.
            ToolchainRequirement(
                key = "jdk",
                toolchain = jdk,
                install = Installers().fix(context, "jdk", "JDK", asked?.value?.floor),
                mismatchImpact = if (foojay) "weakens" else "blocks",
                mismatchNote = if (foojay) "Gradle downloads the one it asks for itself (the foojay toolchain resolver), the first build taking longer"
                else "Its toolchain fails to resolve until one is installed",
            ),
            ForcedHome("java-home", jdk, tool = "Gradle"),
            TerminalHome("terminal-java-home", variable = "JAVA_HOME", label = "JDK", "java", users = "java and ./gradlew"),
            if (asked != null && "toolchain" !in asked.evidence.why && "daemon" !in asked.evidence.why) {
                // This requirement is added only when a pin exists and its evidence.why mentions
                // neither "toolchain" nor "daemon". Either word leaves the terminal JDK unchecked.
                TerminalToolchain(
                    key = "terminal-jdk",
                    toolchain = jdk,
                    command = "./gradlew",
                    variable = "JAVA_HOME",
                )
            } else null,
            RunnableFile(key = "wrapper", path = wrapper, after = setOf("jdk")),
            // A wrapper needs its jar; only a build with no wrapper needs an installed gradle.
            if (hasWrapper) {
                // The fix regenerates the jar by running gradle wrapper in the project dir. With
                // no gradlew, the else branch requires an installed gradle instead. Its message
                // mentions a wrapper further up only when dir is non-empty and some directory
                // above holds a gradlew.
                FilePresent(
                    key = "wrapper-jar",
                    title = "Wrapper jar",
                    path = ProjectFiles.join(dir, "gradle/wrapper/gradle-wrapper.jar"),
                    missing = "gradlew is there but its jar is not (gradle/wrapper/gradle-wrapper.jar), so it cannot start Gradle.",
                    fix = Fixes.command("Write the wrapper again", dir, "gradle", "wrapper"),
                    after = setOf("wrapper"),
                )
            } else ProgramRequirement(
                key = "gradle",
                title = "Gradle",
                names = listOf("gradle"),
                missing = "This build has no wrapper (gradlew), so it runs with an installed Gradle, and none is installed" +
                    if (files.upwards(ProjectFiles.parent(dir)).any { files.exists(ProjectFiles.join(it, "gradlew")) } && dir.isNotEmpty()) "; the build above has a wrapper it could run with." else ".",
                fix = Fixes.command("Install Gradle", dir, "brew", "install", "gradle"),
                after = setOf("jdk"),
            ),
        )

        // Gradle's version reads, for example, "8.7 (wrapper)" when the properties name
        // distribution 8.7. It reads "wrapper" when gradlew exists without a readable
        // distribution, then "installed", then null. The JDK source joins vendor, source and pick
        // reason with " · ", skipping nulls.
        return EnvironmentResponse(
            project = context.project.id,
            facets = listOfNotNull(
                FacetResponse(
                    id = "jdk",
                    label = "JDK",
                    version = picked.used?.version?.toString(),
                    configured = asked?.value?.text,
                    state = if (picked.used == null) "missing" else if (picked.fits) "ready" else "mismatched",
                    file = asked?.evidence?.file,
                    line = asked?.evidence?.line,
                    source = picked.used?.let { listOfNotNull(it.vendor, it.source, picked.reason).joinToString(" · ") },
                ),
                FacetResponse(
                    id = "gradle",
                    label = "Gradle",
                    // A project with gradlew runs what gradlew names, whether or not gradle is installed.
                    version = gradle?.let { "$it (wrapper)" } ?: if (hasWrapper) "wrapper" else context.machine.program("gradle")?.let { "installed" },
                    configured = null,
                    state = if (hasWrapper || context.machine.program("gradle") != null) "ready" else "missing",
                    file = gradle?.let { properties },
                ),
                // Shown only when the version catalog names it.
                kotlin?.let {
                    // The state is always "ready" because only the catalog's version is reported;
                    // nothing checks an installed Kotlin.
                    FacetResponse(
                        id = "kotlin",
                        label = "Kotlin",
                        version = it,
                        configured = null,
                        state = "ready",
                        file = ProjectFiles.join(dir, "gradle/libs.versions.toml"),
                    )
                },
            ),
            choice = picked.choice(jdk),
            checks = checks(context, requirements),
        )
    }

    /**
     * One mapper is built once and shared by every read call.
     */
    private companion object {
        /** Parses the version catalog. */
        val TOML = TomlMapper.builder().build()
    }
}
