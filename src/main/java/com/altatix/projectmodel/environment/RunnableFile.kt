package com.altatix.projectmodel.environment

import com.altatix.client.response.CheckResponse
import com.altatix.projectmodel.ProjectFiles

/**
 * A file in the project that has to be executable.
 *
 * A file that lost its executable bit fails the first time anything tries to
 * run it, with `permission denied`.
 */
class RunnableFile(
    /** Diagnostic id. */
    override val key: String,
    /** Where the file is inside the project, relative to the project. */
    private val path: String,
    override val after: Set<String> = emptySet(),
) : Requirement {

    override suspend fun check(context: RuleContext): CheckResponse? {
        // A file the project does not have gives no result at all rather than a failure.
        if (!context.files.exists(path)) return null
        // For "tools/gradlew" this is "gradlew"; a path with no '/' is its own name.
        val name = path.substringAfterLast('/')
        if (context.files.runnable(path)) {
            return CheckResponse(
                key = key,
                title = "$name runs",
                status = "ready",
                impact = "blocks",
                sentence = "$name can run.",
                file = path,
            )
        }
        // For "tools/gradlew" the fix runs "chmod +x gradlew" inside "tools".
        return CheckResponse(
            key = key,
            title = "$name runs",
            status = "missing",
            impact = "blocks",
            sentence =
            "$name is not executable (it lost its executable bit when copied), so " +
                "every build stops with \"permission denied\".",
            file = path,
            // Run in the file's own folder, so the bare name reaches it.
            fix = Fixes.command("Make $name runnable", ProjectFiles.parent(path), "chmod", "+x", name),
        )
    }
}
