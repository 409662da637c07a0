// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: a small hand-written
// parser of pip requirements files giving the node kinds of the public tree-sitter-requirements grammar.
package com.altatix.sourceparser

/**
 * `file` holds a `requirement` for each requirement line, `comment`s, `global_opt`s (`-r`, `-e`, `--index-url`…,
 * each with its `option` and `argument`) and the `url` or `path` of a line that is only that. A requirement holds
 * `package` (its name), `extras` (their `package`s), `version_spec` (alternating `version_cmp` and `version`,
 * parentheses allowed), `url_spec` (`@` and its `url`), `marker_spec` (its text from the `;`) and `requirement_opt`s
 * (`--hash=…`). A backslash at the end of a line continues it.
 */
internal object RequirementsGrammar {
    private val OPERATORS = listOf("===", "==", "~=", "!=", "<=", ">=", "<", ">")

    fun parse(text: String): SyntaxTree {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val reader = Reader(String(bytes, Charsets.ISO_8859_1))
        return SyntaxTree(reader.file(), bytes, reader.error)
    }

    private class Reader(s: String) : ByteText(s) {
        var i = 0
        var error = false

        private fun group(kind: String, from: Int, to: Int, children: List<SyntaxNode>) =
            node(kind, from, to).apply { children.forEach { add(it) } }

        private fun at(k: Int) = if (k < s.length) s[k] else '\n'

        /** A backslash that continues the line. */
        private fun continued(k: Int) = at(k) == '\\' && (at(k + 1) == '\n' || at(k + 1) == '\r' && at(k + 2) == '\n')

        /** Whether a word ends at [k]. */
        private fun breaks(k: Int) = at(k) in " \t\r\n" || continued(k)

        /** Spaces, tabs and continued line ends. */
        private fun space() {
            while (i < s.length) {
                if (s[i] == ' ' || s[i] == '\t' || s[i] == '\r' && at(i + 1) == '\n') i++
                else if (continued(i)) i = s.indexOf('\n', i) + 1
                else break
            }
        }

        private fun word(stop: String = ""): Pair<Int, Int> {
            val start = i
            while (!breaks(i) && at(i) !in stop) i++
            return start to i
        }

        fun file(): SyntaxNode {
            val top = ArrayList<SyntaxNode>()
            while (true) {
                space()
                if (i >= s.length) break
                if (s[i] == '\n') { i++; continue }
                val (from, to) = word().also { i = it.first }
                val first = s.substring(from, to)
                when {
                    s[i] == '#' -> {}
                    s[i] == '-' -> top.add(option("global_opt"))
                    "://" in first -> { i = to; top.add(node("url", from, to)) }
                    first.startsWith(".") || first.startsWith("/") -> { i = to; top.add(node("path", from, to)) }
                    s[i].isLetterOrDigit() && s[i] < '\u0080' -> top.add(requirement())
                }
                space()
                if (at(i) == '#') {
                    val start = i
                    while (at(i) != '\n' && at(i) != '\r') i++
                    top.add(node("comment", start, i))
                    space()
                }
                if (at(i) != '\n') {
                    // What is left of the line cannot be read.
                    error = true
                    while (i < s.length && s[i] != '\n') i++
                }
            }
            return group("file", 0, s.length, top)
        }

        /** An option (`-r`, `--hash=…`) and the argument after a space or `=`. */
        private fun option(kind: String): SyntaxNode {
            val start = i
            val children = ArrayList<SyntaxNode>()
            val (from, to) = word("=")
            children.add(node("option", from, to))
            if (at(i) == '=') i++ else space()
            if (!breaks(i) && at(i) != '#' && at(i) != '-') {
                val (argFrom, argTo) = word()
                children.add(node("argument", argFrom, argTo))
            }
            return group(kind, start, children.last().endByte, children)
        }

        private fun requirement(): SyntaxNode {
            val start = i
            val children = ArrayList<SyntaxNode>()
            children.add(name())
            space()
            if (at(i) == '[') extras()?.let { children.add(it) }
            space()
            when {
                at(i) == '@' -> {
                    val at = i
                    i++
                    space()
                    val (from, to) = word()
                    if (to > from) children.add(group("url_spec", at, to, listOf(node("url", from, to)))) else error = true
                }
                at(i) == '(' || OPERATORS.any { s.startsWith(it, i) } -> versions()?.let { children.add(it) }
            }
            space()
            if (at(i) == ';') {
                val from = i
                // The marker runs to the end of the line, a continuation or a comment.
                while (at(i) != '\n' && !continued(i) && !(at(i) == '#' && at(i - 1) in " \t")) i++
                var to = i
                while (s[to - 1] in " \t\r") to--
                children.add(node("marker_spec", from, to))
                space()
            }
            while (at(i) == '-') {
                children.add(option("requirement_opt"))
                space()
            }
            return group("requirement", start, children.last().endByte, children)
        }

        private fun name(): SyntaxNode {
            val start = i
            while (at(i).isLetterOrDigit() && at(i) < '\u0080' || at(i) in "._-") i++
            return node("package", start, i)
        }

        private fun extras(): SyntaxNode? {
            val start = i
            val names = ArrayList<SyntaxNode>()
            i++
            while (true) {
                space()
                if (at(i) == ']') { i++; break }
                if (at(i) == ',' && names.isNotEmpty()) { i++; continue }
                if (!at(i).isLetterOrDigit()) { error = true; return null }
                names.add(name())
            }
            return group("extras", start, i, names)
        }

        /** Comparators and versions parted by commas, in parentheses or not. */
        private fun versions(): SyntaxNode? {
            val start = i
            val parens = at(i) == '('
            if (parens) i++
            val children = ArrayList<SyntaxNode>()
            while (true) {
                space()
                val cmp = OPERATORS.firstOrNull { s.startsWith(it, i) } ?: break
                children.add(node("version_cmp", i, i + cmp.length))
                i += cmp.length
                space()
                val (from, to) = word(",;)")
                if (to == from) { error = true; break }
                children.add(node("version", from, to))
                space()
                if (at(i) == ',') i++ else break
            }
            if (parens) {
                space()
                if (at(i) == ')') i++ else error = true
            }
            if (children.isEmpty()) return null
            return group("version_spec", start, if (parens) i else children.last().endByte, children)
        }
    }
}
