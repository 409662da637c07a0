package com.altatix.projectmodel.version

/**
 * A version number: dot-separated integer parts, comparable element-wise.
 *
 * Good enough for the ranges this holds (`>=0.20`, `<2.0`, `~=1.4`). Pre-release tags
 * (`-beta1`, `rc2`) are dropped on parse.
 */

data class Version(val parts: List<Int>) : Comparable<Version> {

    /**
     * Missing parts count as zero, so `1.0` compares equal to `1.0.0` even though data-class
     * equality differs.
     */
    override fun compareTo(other: Version): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val a = parts.getOrElse(i) { 0 }
            val b = other.parts.getOrElse(i) { 0 }
            if (a != b) return a.compareTo(b)
        }
        return 0
    }

    val major: Int
        get() = parts.firstOrNull() ?: 0

    /** True when this version's leading parts equal those of [prefix] — used for `3.12` matching `3.12.4`. */
    fun startsWith(prefix: Version): Boolean =
        prefix.parts.indices.all { (parts.getOrElse(it) { 0 }) == prefix.parts[it] }

    override fun toString(): String = parts.joinToString(".")

    companion object {

        private val NUMBERS = Regex("""\d+(?:\.\d+)*""")

        fun parse(text: String?): Version? {
            // Only the first numeric run is kept: `v1.2.3-beta1` gives `1.2.3`.
            val raw = NUMBERS.find(text ?: return null)?.value ?: return null
            // Parts too large for Int are dropped, not rejected.
            val parts = raw.split('.').mapNotNull { it.toIntOrNull() }
            return if (parts.isEmpty()) null else Version(parts)
        }
    }
}
