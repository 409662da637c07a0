package com.altatix.projectmodel

import java.util.concurrent.atomic.AtomicReference

/**
 * Looks up the source line of a leaf name under a TOML table path, using the
 * parsed [TomlTree] of the given lines.
 */
internal object TomlLines {
    // Holds the most recently parsed tree together with the `lines` list it came from.
    // A cached tree is reused only when the same list instance is passed again.
    private val last = AtomicReference<Pair<List<String>, TomlTree?>?>(null)

    fun lineOf(lines: List<String>, path: List<String>, name: String): Int? {
        val cached = last.get()
        val cachedHit = cached?.takeIf { it.first === lines }
        // A cached null tree counts as a miss, so lines that fail to parse are parsed again on
        // every call.
        val tree = cachedHit?.second
            ?: TomlTree.parse(lines.joinToString("\n")).also { last.set(lines to it) }
        return tree?.lineOf(path, name)
    }
}
