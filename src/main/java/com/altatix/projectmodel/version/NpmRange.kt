/*
 * Parses npm-style version requirements into a union of comparator sets and tests versions against
 * them. parse splits the text on `||`, normalises spacing and turns each set into a list of
 * predicates over Version, and a set written as exactly `a - b` becomes an inclusive >=/<= pair.
 * admits succeeds when every predicate of at least one set holds.
 */
package com.altatix.projectmodel.version

/**
 * npm-semver requirement syntax: `^` `~` `*` `x` hyphen ranges, comparators, `||` unions.
 */
class NpmRange private constructor(
    override val text: String,
    private val sets: List<List<(Version) -> Boolean>>,
) : VersionRange {

    /**
     * A set with no tokens, such as one from empty text, has no predicates, so all() is true and
     * every version is admitted.
     */
    override fun admits(version: Version): Boolean =
        sets.any { set -> set.all { it(version) } }

    companion object {
        fun parse(text: String): NpmRange {
            val sets = text.split("||").map { set ->
                val normalised = set.trim()
                    .replace(Regex("\\s*-\\s+"), " - ")          // 1.0 -  2.0 -> 1.0 - 2.0
                    .replace(Regex("([<>=~^]+)\\s+"), "$1")       // ^ 1.2.3 -> ^1.2.3
                val tokens = normalised.split(Regex("\\s+")).filter(String::isNotEmpty)
                // Only a set of exactly three tokens with `-` in the middle is a hyphen range;
                // both ends go through comparator, so `1.2 - 2` keeps the wildcard handling of
                // `<=2`.
                if (tokens.size == 3 && tokens[1] == "-") {
                    listOf(gte(tokens[0]), lte(tokens[2]))
                } else {
                    tokens.map(::comparator)
                }
            }
            return NpmRange(text.trim(), sets)
        }

        private fun comparator(token: String): (Version) -> Boolean {
            val op = token.takeWhile { it in "<>=~^" }
            val operand = token.drop(op.length).removePrefix("v")
            // `*`, `x`, or nothing at all admits the whole range.
            if (operand.isEmpty() || operand == "*" || operand.lowercase() == "x") return { true }

            // Numeric components are taken up to the first non-numeric one, so `1.2.x` gives [1,
            // 2] and makes the comparator a wildcard.
            val parsed = operand.split('.').takeWhile { it.toIntOrNull() != null }.map(String::toInt)
            if (parsed.isEmpty()) return { _ -> false }
            val base = Version(parsed)
            // A version with fewer than three numeric components, or with a non-numeric
            // component cut off, wildcards the rest.
            val wildcard = parsed.size < operand.split('.').size || parsed.size < 3

            return when (op) {
                "^" -> caret(parsed)
                "~" -> {
                    // `~1.2.3` needs at least 1.2.3 and the prefix 1.2, while `~1` keeps only the
                    // major component.
                    val level = if (parsed.size >= 2) 2 else 1
                    { v: Version -> v >= base && v.startsWith(Version(parsed.take(level))) }
                }
                // Bare `1.2` means `1.2.x`; bare `1.2.3` means exactly `=1.2.3`.
                "", "=" -> if (wildcard) { v -> v.startsWith(base) } else { v -> v.compareTo(base) == 0 }
                ">" -> if (wildcard) { v -> v > base && !v.startsWith(base) } else { v -> v > base }
                ">=" -> { v -> v >= base }
                "<" -> { v -> v < base }
                "<=" -> if (wildcard) { v -> v <= base || v.startsWith(base) } else { v -> v <= base }
                else -> { _ -> false }
            }
        }

        /** `^` holds every component up to and including the leftmost non-zero one. */
        private fun caret(parts: List<Int>): (Version) -> Boolean {
            val base = Version(parts)
            val firstNonZero = parts.indexOfFirst { it != 0 }
            // For `^0.2.3` the first non-zero index is 1, so the prefix 0.2 is kept; when every
            // component is zero, all of them are kept.
            val keep = if (firstNonZero < 0) parts.size else firstNonZero + 1
            return { v -> v >= base && v.startsWith(Version(parts.take(keep.coerceAtMost(parts.size)))) }
        }

        private fun gte(word: String): (Version) -> Boolean = comparator(">=$word")
        private fun lte(word: String): (Version) -> Boolean = comparator("<=$word")
    }
}
