package com.altatix.projectmodel.python

/**
 * A small `.ini` reader, enough for setuptools' `setup.cfg`.
 *
 * Keys are lowercased because INI folds case. Section names are kept as written, because
 * nesting is spelled in the name itself via dots (`[options.extras_require]`).
 */
class PythonIni(
    val sections: Map<String, Map<String, String>>,
    /** The 1-based line of each section's first header. */
    val lines: Map<String, Int>,
) {
    /** Value of [key] in [section] (case-insensitive), or null. */
    fun value(section: String, key: String): String? = sections[section]?.get(key.lowercase())

    companion object {
        /**
         * Parse [text]. Blank lines, comments and key lines before the first section are dropped.
         */
        fun parse(text: String): PythonIni {
            val sections = linkedMapOf<String, MutableMap<String, String>>()
            val lines = linkedMapOf<String, Int>()
            var current: MutableMap<String, String>? = null
            var lastKey: String? = null

            for ((index, raw) in text.lineSequence().withIndex()) {
                // Only trailing space is cut here; leading whitespace is kept to spot continuation
                // lines.
                val line = raw.trimEnd()
                val trimmed = line.trim()

                when {
                    // This test must come first: it drops empty lines before `first()` runs, and
                    // it drops indented comments inside a multi-line value.
                    trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";") -> Unit

                    // A line indented under a key continues its (possibly multi-line) value.
                    line.first().isWhitespace() && current != null && lastKey != null -> {
                        val value = current[lastKey] ?: ""
                        // A key written with an empty value followed by indented lines gets
                        // "\nfoo", and trimming leaves "foo".
                        current[lastKey] = "$value\n$trimmed".trim()
                    }

                    trimmed.startsWith("[") && trimmed.endsWith("]") -> {
                        val name = trimmed.substring(1, trimmed.length - 1).trim()
                        current = sections.getOrPut(name) { linkedMapOf() }
                        // A repeated section merges into the first, and the first header's line is
                        // kept.
                        lines.putIfAbsent(name, index + 1)
                        lastKey = null
                    }

                    else -> {
                        // Only the first '=' or ':' splits, so "a:b=c" gives key "a" and value
                        // "b=c". A separator at position 0 gives no key.
                        val at = trimmed.indexOfFirst { it == '=' || it == ':' }
                        if (at > 0 && current != null) {
                            lastKey = trimmed.substring(0, at).trim().lowercase()
                            current[lastKey] = trimmed.substring(at + 1).trim()
                        } else {
                            // Stops later indented lines from attaching to an earlier key.
                            lastKey = null
                        }
                    }
                }
            }
            return PythonIni(sections, lines)
        }
    }
}
