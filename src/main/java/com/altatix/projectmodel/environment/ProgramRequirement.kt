/*
 * Finds a program the project needs and reports it ready with its path, or missing with the fix.
 * An executable file in one of the project's near directories is preferred; only when none exists
 * is the machine searched, name by name. Both answers carry the same configured impact.
 */
package com.altatix.projectmodel.environment

import com.altatix.client.response.CheckResponse
import com.altatix.client.response.FixResponse
import java.nio.file.Files

class ProgramRequirement(
    override val key: String,
    private val title: String,
    private val names: List<String>,
    private val missing: String,
    private val fix: FixResponse?,
    private val impact: String = "blocks",
    private val near: List<String> = emptyList(),
    override val after: Set<String> = emptySet(),
) : Requirement {
    /**
     * Directories come first, then names: with near [a, b] and names [x, y], paths are tried as
     * a/x, a/y, b/x, b/y.
     */
    override suspend fun check(context: RuleContext): CheckResponse {
        // A tool the project keeps for itself, in one of the [near] directories of the project,
        // counts before one anywhere on the machine.
        val own = near.flatMap { directory ->
            names.map { context.files.root.resolve(directory).resolve(it) }
        }.firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }

        // The first name the machine resolves wins, so the order of names sets the preference.
        val program = own ?: names.firstNotNullOfOrNull { context.machine.program(it) }
        return if (program != null) {
            CheckResponse(
                key = key,
                title = title,
                status = "ready",
                impact = impact,
                sentence = "${program.fileName} at $program.",
            )
        } else {
            // Only this answer carries the fix; the ready answer omits it.
            CheckResponse(
                key = key,
                title = title,
                status = "missing",
                impact = impact,
                sentence = missing,
                fix = fix,
            )
        }
    }
}
