// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: a small hand-written
// .gitignore parser giving the node kinds of the public tree-sitter-gitignore grammar that the project reads.
package com.altatix.sourceparser

/**
 * `document` holds a `pattern` for each pattern line and a `comment` for each `#` line. A pattern holds `negation`
 * (a leading `!`), `directory_separator` (`/`), `wildcard_chars` (`*`), `wildcard_chars_allow_slash` (`**`),
 * `wildcard_char_single` (`?`), `bracket_expr` (`[…]`), `pattern_char_escaped` (`\x`) and `pattern_char` (a run of
 * the other characters). Trailing blanks are no part of it. A `[` that is never closed is an error.
 */
internal object GitignoreGrammar {
    fun parse(text: String): SyntaxTree {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // One character a byte (ISO-8859-1), so string offsets are UTF-8 byte offsets.
        val s = String(bytes, Charsets.ISO_8859_1)
        val root = SyntaxNode("document", 0, s.length, 1, 1 + s.dropLast(1).count { it == '\n' })
        var error = false
        var line = 0
        var start = 0
        while (start < s.length) {
            line++
            val newline = s.indexOf('\n', start).let { if (it < 0) s.length else it }
            var end = if (newline > start && s[newline - 1] == '\r') newline - 1 else newline
            fun node(kind: String, from: Int, to: Int) = SyntaxNode(kind, from, to, line, line)
            // Trailing blanks are dropped unless a backslash escapes them.
            while (end > start && (s[end - 1] == ' ' || s[end - 1] == '\t') && !(end - 2 >= start && s[end - 2] == '\\')) end--
            when {
                end == start -> Unit
                s[start] == '#' -> root.add(node("comment", start, end))
                else -> {
                    val pattern = node("pattern", start, end)
                    var i = start
                    if (s[i] == '!') pattern.add(node("negation", i, ++i))
                    var plain = -1
                    fun part(kind: String, to: Int) {
                        if (plain >= 0) pattern.add(node("pattern_char", plain, i))
                        plain = -1
                        pattern.add(node(kind, i, to))
                        i = to
                    }
                    while (i < end) {
                        when (s[i]) {
                            '/' -> part("directory_separator", i + 1)
                            '?' -> part("wildcard_char_single", i + 1)
                            '*' -> if (s.startsWith("**", i)) part("wildcard_chars_allow_slash", i + 2) else part("wildcard_chars", i + 1)
                            '\\' -> part("pattern_char_escaped", minOf(i + 2, end))
                            '[' -> {
                                var j = i + 1
                                if (j < end && (s[j] == '!' || s[j] == '^')) j++
                                if (j < end && s[j] == ']') j++
                                val close = s.indexOf(']', j).takeIf { it in 0 until end }
                                if (close == null) error = true
                                part(if (close == null) "ERROR" else "bracket_expr", (close ?: (end - 1)) + 1)
                            }
                            else -> { if (plain < 0) plain = i; i++ }
                        }
                    }
                    if (plain >= 0) pattern.add(node("pattern_char", plain, end))
                    root.add(pattern)
                }
            }
            start = newline + 1
        }
        return SyntaxTree(root, bytes, error)
    }
}
