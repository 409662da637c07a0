/*
 * Checks one toolchain against what is installed and what the project asks for, and reports the
 * outcome as a CheckResponse. check has the toolchain pick an installed candidate, then sorts the
 * result three ways: nothing usable gives "missing", which always blocks; a pick that doesn't fit
 * an explicit request gives "mismatched" with the configured impact and note; anything else gives
 * "ready". Only the first two outcomes carry the install fix.
 */
package com.altatix.projectmodel.environment

import com.altatix.client.response.CheckResponse
import com.altatix.client.response.FixResponse

class ToolchainRequirement(
    override val key: String,
    private val toolchain: Toolchain,
    private val install: FixResponse? = null,
    private val mismatchImpact: String = "blocks",
    private val mismatchNote: String? = null,
    override val after: Set<String> = emptySet(),
) : Requirement {
    override suspend fun check(context: RuleContext): CheckResponse {
        val picked = toolchain.pick(context)
        val used = picked.used
        val ask = toolchain.asked
        // Joins the label with the requested version text when there is one, so label "JDK" with
        // request "17" gives "JDK 17", and with no request just "JDK".
        val title = listOfNotNull(toolchain.label, ask?.value?.text).joinToString(" ")
        return when {
            used == null ->
                CheckResponse(
                    key = key,
                    title = title,
                    status = "missing",
                    impact = "blocks",
                    sentence =
                        "No ${toolchain.label} is installed on this machine" +
                            (ask?.let { ", and the project asks for ${it.value.text}" } ?: "") + ".",
                    file = ask?.evidence?.file,
                    line = ask?.evidence?.line,
                    fix = install,
                )
            // A pick that doesn't fit is reported as mismatched only when the project actually
            // asked for a version; with no request it falls through to ready.
            !picked.fits && ask != null -> {
                val source =
                    if (picked.chosen == used) {
                        "the one you chose"
                    } else {
                        // When the chosen toolchain wasn't the one used, a pick reason is named if
                        // present; otherwise the wording falls back to the newest installed.
                        picked.reason?.let { "the one used ($it)" } ?: "the newest installed"
                    }
                CheckResponse(
                    key = key,
                    title = title,
                    status = "mismatched",
                    impact = mismatchImpact,
                    sentence =
                        "The project asks for ${toolchain.label} ${ask.value.text} (${ask.evidence.why}); " +
                            "$source is ${used.version ?: "of a version nothing says"}" +
                            (mismatchNote?.let { ". $it" } ?: "."),
                    file = ask.evidence.file,
                    line = ask.evidence.line,
                    fix = install,
                )
            }
            else -> {
                // Version, vendor and source are joined with spaces, and trim drops the trailing
                // space left by a null version, e.g. "JDK 17 from PATH.".
                CheckResponse(
                    key = key,
                    title = title,
                    status = "ready",
                    impact = "blocks",
                    sentence =
                        listOfNotNull(
                            "${toolchain.label} ${used.version ?: ""}".trim(),
                            used.vendor,
                            "from ${used.source}",
                        ).joinToString(" ") +
                            (picked.reason?.let { ", $it." } ?: "."),
                    file = ask?.evidence?.file,
                    line = ask?.evidence?.line,
                )
            }
        }
    }
}
