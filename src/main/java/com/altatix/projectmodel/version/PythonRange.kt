/*
 * Turns a comma-separated Python specifier string into one predicate per part, and admits a
 * version only when every predicate accepts it. An empty or blank text yields no predicates, so it
 * admits every version.
 */
package com.altatix.projectmodel.version

/**
 * A Python specifier, written as a comma-separated list: `>=1.0, <2.0`, `~=1.4`, `==1.2.*`.
 * All parts must hold for a version to be admitted.
 */
class PythonRange private constructor(
    override val text: String,
    private val specifiers: List<(Version) -> Boolean>,
) : VersionRange {

    override fun admits(version: Version): Boolean = specifiers.all { it(version) }

    companion object {

        fun parse(text: String): PythonRange {
            val parts = text.split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map(::specifier)
            return PythonRange(text.trim(), parts)
        }

        private fun specifier(word: String): (Version) -> Boolean {
            // The operator is the leading run of operator characters, so `>=1.0` splits into `>=`
            // and `1.0`.
            val op = word.takeWhile { it in "<>=!~" }
            val rest = word.drop(op.length).trim()
            val wildcard = rest.endsWith(".*")
            // A part whose version fails to parse rejects everything, which makes the whole range
            // admit nothing.
            val pivot = Version.parse(rest.removeSuffix(".*")) ?: return { false }

            // For `~=1.4`, dropping the last part leaves prefix `1`, so `1.9` passes and `2.0`
            // fails.
            return when (op) {
                ">=" -> ({ v -> v >= pivot })
                "<=" -> ({ v -> v <= pivot })
                ">" -> ({ v -> v > pivot })
                "<" -> ({ v -> v < pivot })
                "!=" -> if (wildcard) ({ v -> !v.startsWith(pivot) }) else ({ v -> v.compareTo(pivot) != 0 })
                "==", "===" -> if (wildcard) ({ v -> v.startsWith(pivot) }) else ({ v -> v.compareTo(pivot) == 0 })
                // Compatible release: `~=1.4` means >=1.4 and ==1.*
                "~=" -> ({ v -> v >= pivot && v.startsWith(Version(pivot.parts.dropLast(1))) })

                else -> ({ _ -> false })
            }
        }
    }
}
