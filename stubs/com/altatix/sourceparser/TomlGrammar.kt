// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: a small hand-written
// TOML parser giving the node kinds of the public tree-sitter-toml grammar that the project reads.
package com.altatix.sourceparser

/**
 * `document` holds `pair`, `table`, `table_array_element` and `comment`. A table holds its key, then its pairs and
 * comments up to the next header. A pair holds its key (`bare_key`, `quoted_key`, `dotted_key`), its value and a
 * trailing comment. Values: `string`, `integer`, `float`, `boolean`, `offset_date_time`, `local_date_time`,
 * `local_date`, `local_time`, `array` (its values and comments) and `inline_table` (its pairs).
 */
internal object TomlGrammar {
    fun parse(text: String): SyntaxTree {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val reader = Reader(String(bytes, Charsets.ISO_8859_1))
        return SyntaxTree(reader.document(), bytes, reader.error)
    }

    private class Reader(s: String) : ByteText(s) {
        var i = 0
        var error = false

        private fun group(kind: String, from: Int, children: List<SyntaxNode>): SyntaxNode {
            val node = node(kind, from, children.lastOrNull()?.endByte ?: i)
            children.forEach { node.add(it) }
            return node
        }

        fun document(): SyntaxNode {
            val top = ArrayList<SyntaxNode>()
            var header: Int? = null
            var kind = ""
            val inTable = ArrayList<SyntaxNode>()
            fun close() {
                header?.let { top.add(group(kind, it, inTable)) }
                inTable.clear()
            }
            while (true) {
                skip(newlines = true)
                if (i >= s.length) break
                val start = i
                val into = if (header == null) top else inTable
                when (s[i]) {
                    '#' -> into.add(comment())
                    '[' -> {
                        close()
                        val array = s.startsWith("[[", i)
                        i += if (array) 2 else 1
                        skip()
                        val key = key()
                        skip()
                        val end = if (array) "]]" else "]"
                        if (key == null || !s.startsWith(end, i)) { fail(); header = null; continue }
                        i += end.length
                        header = start
                        kind = if (array) "table_array_element" else "table"
                        inTable.add(key)
                        lineEnd(inTable)
                    }
                    else -> {
                        val parts = pair() ?: run { fail(); null }
                        if (parts != null) {
                            lineEnd(parts)
                            into.add(group("pair", start, parts))
                        }
                    }
                }
            }
            close()
            return node("document", 0, s.length).apply { top.forEach { add(it) } }
        }

        /** `key = value`, as the pair's children; null if it cannot be read. */
        private fun pair(): MutableList<SyntaxNode>? {
            val key = key() ?: return null
            skip()
            if (i >= s.length || s[i] != '=') return null
            i++
            skip()
            val value = value() ?: return null
            return mutableListOf(key, value)
        }

        /** After a header or a pair: spaces, an optional comment (added to [into]), then the end of the line. */
        private fun lineEnd(into: MutableList<SyntaxNode>) {
            skip()
            if (i < s.length && s[i] == '#') into.add(comment())
            if (i < s.length && s[i] != '\n') fail()
        }

        /** Marks the text unreadable and moves past the rest of the line. */
        private fun fail() {
            error = true
            while (i < s.length && s[i] != '\n') i++
        }

        private fun skip(newlines: Boolean = false) {
            while (i < s.length && (s[i] == ' ' || s[i] == '\t' || s[i] == '\r' || (newlines && s[i] == '\n'))) i++
        }

        private fun comment(): SyntaxNode {
            val start = i
            while (i < s.length && s[i] != '\n' && s[i] != '\r') i++
            return node("comment", start, i)
        }

        private fun key(): SyntaxNode? {
            val parts = ArrayList<SyntaxNode>()
            while (true) {
                skip()
                parts.add(simpleKey() ?: return null)
                val before = i
                skip()
                if (i < s.length && s[i] == '.') i++ else { i = before; break }
            }
            return parts.singleOrNull() ?: group("dotted_key", parts.first().startByte, parts)
        }

        private fun simpleKey(): SyntaxNode? {
            val start = i
            if (i < s.length && (s[i] == '"' || s[i] == '\'')) {
                return if (quoted(s[i].toString())) node("quoted_key", start, i) else null
            }
            while (i < s.length && (s[i].isLetterOrDigit() && s[i] < '\u0080' || s[i] == '_' || s[i] == '-')) i++
            return if (i > start) node("bare_key", start, i) else null
        }

        /** Moves past a string opened by [quote] at [i]; false (and at the end) when it is never closed. */
        private fun quoted(quote: String): Boolean {
            val escapes = quote[0] == '"'
            val multiline = quote.length == 3
            i += quote.length
            while (i < s.length) {
                when {
                    escapes && s[i] == '\\' -> i += 2
                    s.startsWith(quote, i) -> {
                        i += quote.length
                        // A multi-line string may end with up to two quotes of its own before the delimiter.
                        repeat(2) { if (multiline && i < s.length && s[i] == quote[0]) i++ }
                        return true
                    }
                    !multiline && s[i] == '\n' -> return false
                    else -> i++
                }
            }
            i = minOf(i, s.length)
            return false
        }

        private fun value(): SyntaxNode? {
            val start = i
            if (i >= s.length) return null
            return when (s[i]) {
                '"', '\'' -> {
                    val q = s[i]
                    if (quoted(if (s.startsWith("$q$q$q", i)) "$q$q$q" else "$q")) node("string", start, i) else null
                }
                '[' -> array()
                '{' -> inlineTable()
                else -> scalar()
            }
        }

        private fun array(): SyntaxNode? {
            val start = i
            val items = ArrayList<SyntaxNode>()
            var after = false // after a value, before its comma
            i++
            while (true) {
                skip(newlines = true)
                if (i >= s.length) return null
                when {
                    s[i] == ']' -> { i++; break }
                    s[i] == '#' -> items.add(comment())
                    s[i] == ',' && after -> { i++; after = false }
                    after -> return null
                    else -> { items.add(value() ?: return null); after = true }
                }
            }
            return node("array", start, i).apply { items.forEach { add(it) } }
        }

        private fun inlineTable(): SyntaxNode? {
            val start = i
            val pairs = ArrayList<SyntaxNode>()
            var after = false
            i++
            while (true) {
                skip(newlines = true)
                if (i >= s.length) return null
                when {
                    s[i] == '}' -> { i++; break }
                    s[i] == ',' && after -> { i++; after = false }
                    after -> return null
                    else -> {
                        val at = i
                        pairs.add(group("pair", at, pair() ?: return null))
                        after = true
                    }
                }
            }
            return node("inline_table", start, i).apply { pairs.forEach { add(it) } }
        }

        private fun scalar(): SyntaxNode? {
            val start = i
            while (i < s.length && s[i] !in " \t\r\n,]}#") i++
            // A date and a time may be parted by a space.
            if (DATE.matches(s.substring(start, i)) && TIME_AFTER_SPACE.matchesAt(s, i)) {
                i++
                while (i < s.length && s[i] !in " \t\r\n,]}#") i++
            }
            val word = s.substring(start, i)
            val kind = SCALARS.firstOrNull { it.second.matches(word) }?.first ?: return null
            return node(kind, start, i)
        }

        companion object {
            private val DATE = Regex("""\d{4}-\d{2}-\d{2}""")
            private val TIME_AFTER_SPACE = Regex(""" \d{2}:\d{2}""")
            private const val TIME = """\d{2}:\d{2}(:\d{2}(\.\d+)?)?"""
            private const val DIGITS = """\d(_?\d)*"""
            private val SCALARS = listOf(
                "boolean" to Regex("true|false"),
                "integer" to Regex("""[+-]?(0|[1-9](_?\d)*)|0x[0-9A-Fa-f](_?[0-9A-Fa-f])*|0o[0-7](_?[0-7])*|0b[01](_?[01])*"""),
                "float" to Regex("""[+-]?(inf|nan|$DIGITS(\.$DIGITS)?([eE][+-]?$DIGITS)?)"""),
                "offset_date_time" to Regex("""\d{4}-\d{2}-\d{2}[Tt ]$TIME([Zz]|[+-]\d{2}:\d{2})"""),
                "local_date_time" to Regex("""\d{4}-\d{2}-\d{2}[Tt ]$TIME"""),
                "local_date" to DATE,
                "local_time" to Regex(TIME),
            )
        }
    }
}
