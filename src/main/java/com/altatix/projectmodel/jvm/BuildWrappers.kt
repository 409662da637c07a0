package com.altatix.projectmodel.jvm

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.Resolution
import com.altatix.projectmodel.ResolverChain

/**
 * JVM build wrappers: the command a build should be run with — the `gradlew` or `mvnw`
 * committed with the build. A committed wrapper beats whatever gradle or mvn is installed,
 * and the no-wrapper fallback is itself a candidate of the chain.
 */
object BuildWrappers {
    /**
     * The command string only; resolveGradle also carries which file decided it.
     */
    fun gradle(top: String, files: FolderView): String = resolveGradle(top, files).value

    /** the gradle wrapper is a `Resolver<String>` (it returns a command, not a Version) and the
     * no-wrapper fallback is a candidate too — so it composes as a named part of the
     * chain instead of a separate fallback. */
    fun resolveGradle(top: String, files: FolderView): Resolution<String> = gradle.resolve(top, files)

    /** the committed wrapper's command, or `null` when there is none. */
    fun gradleWrapper(top: String, files: FolderView): String? =
        GradleWrapper().candidates(top, files).firstOrNull()?.value

    /**
     * The fallback's Evidence has no file, so callers can tell "no wrapper" from a found wrapper
     * by checking evidence.file.
     */
    private val gradle = ResolverChain<String>(
        sources = listOf(GradleWrapper()),
        fallback = Decided("gradle", Evidence(null, null, "no wrapper: the installed Gradle")),
    )

    fun maven(dir: String, files: FolderView): String = resolveMaven(dir, files).value

    fun resolveMaven(dir: String, files: FolderView): Resolution<String> = maven.resolve(dir, files)

    /**
     * Same shape as the Gradle chain; the null file on this fallback is what makes mavenWrapperDir
     * answer null.
     */
    private val maven = ResolverChain<String>(
        sources = listOf(MavenWrapper()),
        fallback = Decided("mvn", Evidence(null, null, "no wrapper: the installed Maven")),
    )

    /** the directory of the file that decided Maven's command; `null` for the installed-Maven fallback. */
    fun mavenWrapperDir(dir: String, files: FolderView): String? =
        resolveMaven(dir, files).chosen.evidence.file?.let(ProjectFiles::parent)
}
