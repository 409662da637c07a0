package com.altatix.projectmodel.environment

import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.usage.Usage
import com.altatix.projectmodel.version.Version
import com.altatix.projectmodel.version.VersionRange
import kotlin.math.abs

/**
 * Ranks installs across the machine, each with the usages that name it.
 *
 * Order: range-compatible first, then usage weight, then (with [nearestLine]) distance
 * from the asked major line, then releases before pre-releases, then the highest
 * version, and finally the home path as a stable tiebreak.
 */
internal class InstallRanking(
    private val asked: VersionRange?,
    private val nearestLine:
    Boolean,
) {
    fun rank(installs: List<Install>, usages: List<Usage>): List<Ranked> =
        installs.map { inst ->
            val usedBy = usages
                .filter { it.kind == inst.kind && it.names(inst) }
                // an install of the project's own environment counts as a usage naming it
                .let { if (inst.own) it + Usage(inst.kind, Usage.OWN, "the project's own environment", inst.home) else it }
            // With no asked range every install fits. With one, an install of unknown version
            // never fits.
            val fits = asked == null || inst.version?.let { asked.admits(it) } == true
            Ranked(inst, fits, usedBy.sortedByDescending { it.weight })
        }
            .sortedWith(order())

    /**
     * Descending over nullsFirst puts installs without a version after every versioned one.
     */
    private fun order(): Comparator<Ranked> {
        // Null when nothing is asked or the range has no floor. The distance key is then 0 for
        // every install.
        val majorFloor = asked?.floor?.major
        return compareByDescending<Ranked> { it.fits }
            .thenByDescending { it.weight }
            // with nearestLine, prefer the major line closest to the asked floor
            .thenBy {
                if (nearestLine && majorFloor != null) {
                    // With floor 17, 21 is 4 away and 11 is 6, so 21 ranks first. An unknown
                    // version sorts after any distance.
                    it.install.version?.let { v -> abs(v.major - majorFloor) } ?: Int.MAX_VALUE
                } else 0
            }
            // pre-release last
            .thenBy { it.install.preRelease }
            .thenByDescending(nullsFirst(naturalOrder<Version>())) { it.install.version }
            // stable tiebreak by home path
            .thenBy { it.install.home }
    }
}
