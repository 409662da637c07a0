package com.altatix.projectmodel.environment

import com.altatix.client.response.CheckResponse
import com.altatix.client.response.FixResponse
import java.nio.file.Files
import java.nio.file.Path

/**
 * The packages the project declared are in place, and still the same packages. Where the [lockfile] was modified after the
 * newest of the [markers] an install leaves behind, it changed after the install, and what is installed may not be what it
 * locks.
 */
class PackagesInstalled(
    override val key: String,
    private val title: String,
    private val installed: List<String>,
    private val missing: String,
    private val fix: FixResponse?,
    private val lockfile: String? = null,
    private val markers: List<String> = emptyList(),
    override val after: Set<String> = emptySet(),
) : Requirement {
    override suspend fun check(context: RuleContext): CheckResponse {
        val root = context.files.root
        // The first of [installed] that exists is reported. When none exists, the check stops here
        // as missing.
        val there = installed.firstOrNull { Files.exists(root.resolve(it)) }
            ?: return CheckResponse(
                key = key,
                title = title,
                status = "missing",
                impact = "blocks",
                sentence = missing,
                fix = fix,
            )

        // A lockfile or marker that cannot be read gives null. Either null skips the comparison
        // and the result is ready. Timestamps 2000 against markers 1000 and 1500 give mismatched,
        // because only the newest marker counts.
        val locked = lockfile?.let { modified(root.resolve(it)) }
        val made = markers.mapNotNull { modified(root.resolve(it)) }.maxOrNull()
        if (locked != null && made != null && locked > made) {
            return CheckResponse(
                key = key,
                title = title,
                status = "mismatched",
                impact = "weakens",
                sentence = "$lockfile changed after the packages were installed: what is installed may not be what it locks.",
                file = lockfile,
                fix = fix,
            )
        }

        return CheckResponse(
            key = key,
            title = title,
            status = "ready",
            impact = "blocks",
            sentence = "Installed in $there.",
        )
    }

    /**
     * Any failure reading the time, a missing file included, becomes null so the check never
     * throws here.
     */
    private fun modified(path: Path): Long? = try {
        Files.getLastModifiedTime(path).toMillis()
    } catch (e: Throwable) {
        null
    }
}
