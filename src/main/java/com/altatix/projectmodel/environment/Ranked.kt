package com.altatix.projectmodel.environment

import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.usage.Usage

/**
 * One install, whether it fits, and the usages that name it. The usages' own order is kept; this does not reorder it.
 */
data class Ranked(
    val install: Install,
    val fits: Boolean,
    val usages: List<Usage>,
) {
    /** The first usage. Null when nothing names this install. */
    val reason: Usage? get() = usages.firstOrNull()

    /** The weight of [reason], or 0 when there is none. */
    val weight: Int get() = reason?.weight ?: 0
}
