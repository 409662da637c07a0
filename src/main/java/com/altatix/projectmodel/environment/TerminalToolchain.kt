package com.altatix.projectmodel.environment

import com.altatix.client.response.CheckResponse

/**
 * Reports when the toolchain a terminal resolves to does not fit the version range the
 * project asks for, and, when a variable is known, how to make the terminal agree with
 * the install builds use.
 */
class TerminalToolchain(
    override val key: String,
    private val toolchain: Toolchain,
    private val command: String,
    private val variable: String?,
) : Requirement {

    override suspend fun check(context: RuleContext): CheckResponse? {
        // Without a requested range there is nothing to mismatch against, so no response is given.
        val asked = toolchain.asked ?: return null
        val picked = toolchain.pick(context)
        // Each install paired with its first usage weighted 19 or 20; the heaviest pair wins.
        val (terminal, usage) = picked.ranked.mapNotNull { rank ->
            rank.usages.firstOrNull { it.weight in 19..20 }?.let { rank to it }
        }.maxByOrNull { it.second.weight } ?: return null
        // A version that matches the project is the one case a terminal build is fine.
        if (terminal.fits) return null
        // The builds' install is only named when it fits the range; an unfitting one yields
        // neither the "Builds here use" clause nor the export hint.
        val used = picked.used?.takeIf { picked.fits }
        // The export hint needs both a variable name and a fitting install in use; otherwise the
        // sentence ends without it.
        val fix = if (variable != null && used != null) {
            " export $variable=${used.home} makes the terminal agree."
        } else {
            ""
        }
        return CheckResponse(
            key = key,
            title = "Your terminal's ${toolchain.label}",
            status = "mismatched",
            impact = "weakens",
            sentence = "In a terminal, $command runs on ${toolchain.label} ${terminal.install.version ?: "of a version nothing says"} " +
                "(${usage.why}${usage.place?.let { ", $it" } ?: ""}), and the project asks for ${asked.value.text}." +
                (used?.let { " Builds here use ${it.version}." } ?: "") + fix,
        )
    }
}
