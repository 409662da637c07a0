/*
 * Works out the Java and Maven setup for one Maven project and reports it as an environment
 * response. `read` calls `release` to get the Java release the pom asks for, and hands that range
 * to a JDK toolchain. The toolchain's pick decides the JDK facet's state and the response's
 * choice. Whether a Maven wrapper folder is found decides two things: whether the terminal command
 * is ./mvnw or mvn, and whether the last requirement is the runnable wrapper file or an installed
 * Maven program.
 */
package com.altatix.projectmodel.jvm

import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.FacetResponse
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.PropertiesFile
import com.altatix.projectmodel.environment.EnvironmentRule
import com.altatix.projectmodel.environment.Fixes
import com.altatix.projectmodel.environment.ProgramRequirement
import com.altatix.projectmodel.environment.RuleContext
import com.altatix.projectmodel.environment.RunnableFile
import com.altatix.projectmodel.environment.TerminalHome
import com.altatix.projectmodel.environment.TerminalToolchain
import com.altatix.projectmodel.environment.Toolchain
import com.altatix.projectmodel.environment.ToolchainRequirement
import com.altatix.projectmodel.installer.Installers
import com.altatix.projectmodel.maven.MavenPoms
import com.altatix.projectmodel.version.AtLeast
import com.altatix.projectmodel.version.Version
import com.altatix.projectmodel.version.VersionRange

/** The Maven build behind one folder: its JDK and how to run it. */
class MavenEnvironment : EnvironmentRule {

    override val kinds = setOf("maven")

    override suspend fun read(context: RuleContext): EnvironmentResponse {
        val dir = context.project.dir
        val files = context.files
        // `asked` is null when the manifest has no pom or no release property parses; the JDK
        // toolchain then gets no range and the installer gets a null floor.
        val asked = release(context.project.manifest, MavenPoms(files))

        val jdk = Toolchain("jdk", "JDK", asked, nearestLine = true)
        val picked = jdk.pick(context)

        // The build's own wrapper, if it has one, and the Maven version named in its properties file.
        val wrapper = BuildWrappers.mavenWrapperDir(dir, files)
        // The properties file is only looked for when a wrapper folder exists, so `version` stays
        // null both without a wrapper and when the file is unreadable or names no distribution.
        val properties = wrapper?.let { ProjectFiles.join(it, ".mvn/wrapper/maven-wrapper.properties") }
        val version = properties?.let { files.read(it)?.let { text ->
            PropertiesFile.distribution(text, "apache-maven-")
        } }

        val requirements = listOfNotNull(
            ToolchainRequirement(
                "jdk", jdk,
                Installers().fix(context, "jdk", "JDK", asked?.value?.floor),
                mismatchNote = "javac cannot compile for a newer release than its own",
            ),
            // What runs java and the build in the terminal.
            TerminalHome(
                "terminal-java-home", variable = "JAVA_HOME", label = "JDK", program = "java",
                users = "java and " + if (wrapper != null) "./mvnw" else "mvn",
            ),
            // The JDK the build's command picks up in the terminal.
            TerminalToolchain(
                "terminal-jdk", jdk,
                command = if (wrapper != null) "./mvnw" else "mvn",
                variable = "JAVA_HOME",
            ),
            if (wrapper != null) {
                // `after = setOf("jdk")` places this check behind the JDK requirement, since the
                // wrapper needs a JDK to run.
                RunnableFile("wrapper", ProjectFiles.join(wrapper, "mvnw"), after = setOf("jdk"))
            } else {
                // Without a wrapper, the build can only run through an `mvn` found on the machine,
                // so a missing one is reported with a Homebrew install command.
                ProgramRequirement(
                    "maven", "Maven", listOf("mvn"),
                    missing = "This build has no wrapper (mvnw), so it runs with an installed Maven, and none is installed.",
                    fix = Fixes.command("Install Maven", dir, "brew", "install", "maven"),
                    after = setOf("jdk"),
                )
            },
        )

        val facets = listOf(
            FacetResponse(
                "jdk", "JDK",
                version = picked.used?.version?.toString(),
                configured = asked?.value?.text,
                state = when {
                    // The order matters: a JDK that is absent is "missing" before its fit is asked
                    // about, so "mismatched" means one was found but lies outside the asked range.
                    picked.used == null -> "missing"
                    picked.fits -> "ready"
                    else -> "mismatched"
                },
                file = asked?.evidence?.file,
                line = asked?.evidence?.line,
                source = picked.used?.let {
                    // Null parts are dropped, so a JDK with a vendor, no source and a reason shows
                    // as "vendor · reason".
                    listOfNotNull(it.vendor, it.source, picked.reason).joinToString(" · ")
                },
            ),
            FacetResponse(
                "maven", "Maven",
                version = when {
                    // The most specific description wins. A wrapper with a known distribution
                    // shows as, say, "3.9.6 (wrapper)". A wrapper alone shows as "wrapper", and a
                    // bare installed `mvn` shows as "installed".
                    version != null -> "$version (wrapper)"
                    wrapper != null -> "wrapper"
                    context.machine.program("mvn") != null -> "installed"
                    else -> null
                },
                configured = null,
                state = if (wrapper != null || context.machine.program("mvn") != null) "ready" else "missing",
                file = if (version != null) properties else null,
            ),
        )

        return EnvironmentResponse(
            project = context.project.id,
            facets = facets,
            choice = picked.choice(jdk),
            checks = checks(context, requirements),
        )
    }

    // The release javac compiles for, and the file that declares it.
    private fun release(manifest: String, poms: MavenPoms): Decided<VersionRange>? {
        val pom = poms.pom(manifest) ?: return null
        for (property in RELEASES) {
            // `owner` is the pom that declares the property; its path and the property's line
            // become the evidence.
            val (owner, value) = poms.property(pom, property) ?: continue
            // Legacy versions such as 1.8 name release 8.
            val version = Version.parse(value) ?: continue
            // Legacy 1.x names drop the leading 1, so "1.8" with parts [1, 8] becomes 8, while
            // "17" stays 17 and a lone "1" is kept as it is.
            val release = if (version.major == 1 && version.parts.size > 1) {
                Version(version.parts.drop(1))
            } else {
                version
            }

            // Only the major part survives, so "11.0.2" becomes "at least 11".
            return Decided(
                AtLeast(Version(listOf(release.major))),
                Evidence(owner.path, owner.propertyLines[property], "<$property> in the pom"),
            )
        }
        // Reached when no pom matches the manifest or none of the listed properties holds a
        // parseable version.
        return null
    }

    private companion object {
        // Checked in order; the first one that parses wins.
        val RELEASES = listOf(
            "maven.compiler.release", "maven.compiler.source", "java.version",
        )
    }
}
