package com.altatix.projectmodel.environment

import com.altatix.client.response.ChoiceResponse
import com.altatix.client.response.InstallResponse
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.usage.Usage
import com.altatix.projectmodel.version.VersionRange

/**
 * A kind of toolchain, with the version range the project asks for, if any. Every
 * install of the kind is ranked against [asked].
 */
class Toolchain(
    val kind: String,
    val label: String,
    val asked: Decided<VersionRange>?,
    private val nearestLine: Boolean = false,
) {
    /**
     * Ranks the installs of this kind and picks the one in use: a forcing usage first,
     * then the user's choice, then the best ranked install.
     */
    suspend fun pick(context: RuleContext): Picked {
        val ranking = InstallRanking(asked?.value, nearestLine = nearestLine)
        // Only installs and usages of this kind take part in the ranking.
        val ranked = ranking.rank(context.installs(kind), context.usages(kind))
        // An install whose weight reaches 50 is forced by a usage.
        val forced = ranked.firstOrNull { it.weight >= Usage.FORCED }
        // A choice counts only while its home is still among the ranked installs; a home no longer
        // found falls through to the best ranked one.
        val sticky = context.chosen[kind]?.let { home -> ranked.firstOrNull { it.install.home == home } }
        // Forced beats the user's choice, which beats the top rank; with no installs of this kind
        // nothing is in use.
        val used = forced ?: sticky ?: ranked.firstOrNull()
        return Picked(ranked, used, sticky, forced)
    }

    class Picked(
        val ranked: List<Ranked>,
        private val usedRank: Ranked?,
        private val chosenRank: Ranked?,
        private val forcedRank: Ranked?,
    ) {
        val installs: List<Install> get() = ranked.map { it.install }
        val used: Install? get() = usedRank?.install

        /** The install the user chose, which may differ from the one in use. */
        val chosen: Install? get() = chosenRank?.install
        /**
         * No install in use counts as not fitting.
         */
        val fits: Boolean get() = usedRank?.fits ?: false

        /**
         * Why the install in use was picked, or null when nothing says.
         */
        val reason: String?
            get() {
                // A forced install overrides the user's choice; say so when they differ.
                if (forcedRank != null && chosenRank != null && chosenRank != forcedRank) {
                    // A forced install without a reason leaves the cause empty, so only the note
                    // about the user's choice remains.
                    val due = forcedRank.reason
                    val cause = listOfNotNull(due?.why, due?.place?.let { "at $it" }).joinToString(" ")
                    return listOf(cause, "so your choice here does not move it").filter { it.isNotEmpty() }.joinToString(", ")
                }
                if (forcedRank != null) {
                    // Without a reason for the forced install this returns null, not "your
                    // choice".
                    val due = forcedRank.reason ?: return null
                    return listOfNotNull(due.why, due.place?.let { "at $it" }).joinToString(" ")
                }
                if (chosenRank != null) return "your choice"
                // Nothing forced or chosen, so the top rank's own reason is given, if any.
                return usedRank?.reason?.why
            }

        fun choice(toolchain: Toolchain): ChoiceResponse =
            ChoiceResponse(
                kind = toolchain.kind,
                label = toolchain.label,
                installs = ranked.map {
                    InstallResponse(
                        home = it.install.home,
                        version = it.install.version?.toString(),
                        source = it.install.source,
                        fits = it.fits,
                        vendor = it.install.vendor,
                        because = it.reason?.why,
                    )
                },
                chosen = chosen?.home,
                used = used?.home,
                reason = reason,
            )
    }
}
