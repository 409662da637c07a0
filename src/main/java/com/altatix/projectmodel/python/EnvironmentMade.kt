/*
 * Checks that a Python project's environment exists and is no older than its lockfile. A fix is
 * built from the resolver's sync, either as a shell script or as command words. When the
 * environment folder is absent the answer is "missing". When the lockfile was modified after the
 * newest of the environment folder, its conda-meta and its site-packages folders, the answer is
 * "mismatched". Otherwise the answer is "ready". The same fix goes with both failing answers, and
 * the ready answer carries none.
 */
package com.altatix.projectmodel.python

import com.altatix.client.response.CheckResponse
import com.altatix.projectmodel.environment.Fixes
import com.altatix.projectmodel.environment.Requirement
import com.altatix.projectmodel.environment.RuleContext
import java.nio.file.Files
import java.nio.file.Path

/**
 * The project's environment is made: the environment [found] resolved to exists, and its
 * [lockfile] did not change after it was made. Where it is missing, the manager's sync makes it.
 */
class EnvironmentMade(
    private val found: ResolvedPython,
    private val dir: String,
    private val lockfile: String?,
) : Requirement {
    override val key = "environment"

    override suspend fun check(context: RuleContext): CheckResponse {
        // The fix is null when the resolver found no sync command.
        val fix = found.sync?.let { sync ->
            if (sync.script != null) Fixes.shell(LABEL, dir, sync.script)
            else Fixes.command(LABEL, dir, *sync.words.toTypedArray())
        }
        // A path that is not an existing folder counts as missing. Without an interpreter the
        // sentence falls back to the resolver's own reason.
        val env = found.environment?.takeIf(Files::isDirectory)
            ?: return CheckResponse(
                key = key,
                title = TITLE,
                status = "missing",
                impact = "blocks",
                sentence = if (found.python == null) found.why else "${found.python} is in no environment of the project.",
                fix = fix,
            )

        // Made when the environment, its site-packages or conda's record of it last changed.
        val made = (listOf(env, env.resolve("conda-meta")) + SitePackages.folders(env)).mapNotNull(::modified).maxOrNull()
        // The lockfile path is resolved against the workspace root; when there is no lockfile or
        // its time can't be read, the check can't be mismatched.
        val locked = lockfile?.let { modified(context.files.root.resolve(it)) }
        // With an environment modified at 1000 ms, site-packages at 1500 and the lockfile at 2000,
        // made is 1500 and the answer is mismatched. Equal times count as made.
        if (locked != null && made != null && locked > made) {
            return CheckResponse(
                key = key,
                title = TITLE,
                status = "mismatched",
                impact = "weakens",
                sentence = "$lockfile changed after the environment was made: what is installed may not be what it locks.",
                file = lockfile,
                fix = fix,
            )
        }

        return CheckResponse(key, TITLE, "ready", "blocks", "$env: ${found.why}.")
    }

    /**
     * Any failure, such as a missing conda-meta, gives null, so mapNotNull leaves that path out of
     * made.
     */
    private fun modified(path: Path): Long? = try {
        Files.getLastModifiedTime(path).toMillis()
    } catch (e: Throwable) {
        null
    }

    private companion object {
        const val TITLE = "Environment"
        const val LABEL = "Make the environment"
    }
}
