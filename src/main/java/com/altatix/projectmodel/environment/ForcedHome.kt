package com.altatix.projectmodel.environment

import com.altatix.client.response.CheckResponse
import com.altatix.projectmodel.usage.Usage

/**
 * A tool home forced by a strong usage (weight 50 or more) that names none of the
 * toolchain's installs, so the tool has nothing to run on.
 *
 * The response points at the forcing line only when its file is not under `~` or `/`,
 * and suggests the first fitting install, if there is one, as the replacement.
 */
internal class ForcedHome(
    override val key: String,
    private val toolchain: Toolchain,
    private val tool: String,
    ) : Requirement {

    /**
     * Returns null when no usage forces a home, or when a picked install is the forced one. Only
     * the first forcing usage is weighed.
     */
    override suspend fun check(context: RuleContext): CheckResponse? {
        val forced = context.usages(toolchain.kind)
            .firstOrNull { it.weight >= Usage.FORCED } ?: return null

        val pick = toolchain.pick(context)
        if (pick.installs.any { forced.names(it) }) return null

        // With no fitting install, the sentence asks for an install there instead of naming one.
        val suggest = pick.ranked.firstOrNull { it.fits }?.install
        // The line is taken only with a site, so a line number never appears without its file.
        val site = forced.file?.takeIf { !it.startsWith("~") && !it.startsWith("/") }

        return CheckResponse(
            key = key,
            title = "${toolchain.label} $tool is set to",
            status = "missing",
            impact = "blocks",
            sentence = "$tool is set to run on ${forced.home} (${forced.why}, ${forced.place}), " +
                    "and there is no ${toolchain.label} there, so it stops before it builds. " +
                    (suggest?.let { "Point it at one installed, like ${it.home}, or remove the line." }
                        ?: "Remove the line, or install one there."),
            file = site,
            line = site?.let { forced.line },
        )
    }
}
