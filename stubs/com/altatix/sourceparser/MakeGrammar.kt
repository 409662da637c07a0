// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: a small hand-written
// Makefile parser giving the node kinds that MakeTargets reads.
package com.altatix.sourceparser

/**
 * `makefile` holds `rule`, `variable_assignment`, `directive`, `function_call` and `comment`. A rule holds `targets`
 * and `prerequisites` (each of `word`s) and a `recipe` of `recipe_line`s: the tab-indented lines after it, without the
 * tab, or the text after `;` on the rule's line. A line ending in a backslash continues on the next one. `define …
 * endef` is one directive. A line that is none of these is an `ERROR`.
 */
internal object MakeGrammar {
    private val DIRECTIVES = setOf(
        "include", "-include", "sinclude", "ifeq", "ifneq", "ifdef", "ifndef", "else", "endif",
        "define", "endef", "undefine", "export", "unexport", "override", "private", "vpath",
    )

    /** The directives a recipe may hold between its lines. */
    private val CONDITIONALS = setOf("ifeq", "ifneq", "ifdef", "ifndef", "else", "endif")

    fun parse(text: String): SyntaxTree {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // One character a byte (ISO-8859-1), so string offsets are UTF-8 byte offsets.
        val reader = Reader(String(bytes, Charsets.ISO_8859_1))
        return SyntaxTree(reader.makefile(), bytes, reader.error)
    }

    /** One logical line: [from] to [to] (without its line break), continued lines included; [next] is the line after. */
    private class Line(val from: Int, val to: Int, val next: Int)

    private class Reader(s: String) : ByteText(s) {
        var error = false

        /** The logical line starting at [from]. */
        fun line(from: Int): Line {
            var end = from
            while (true) {
                val newline = s.indexOf('\n', end).let { if (it < 0) s.length else it }
                val to = if (newline > end && s[newline - 1] == '\r') newline - 1 else newline
                var slashes = 0
                while (to - slashes - 1 >= end && s[to - slashes - 1] == '\\') slashes++
                if (slashes % 2 == 1 && newline < s.length) {
                    end = newline + 1
                    continue
                }
                return Line(from, to, minOf(newline + 1, s.length))
            }
        }

        fun text(line: Line) = s.substring(line.from, line.to)

        fun firstWord(line: Line) = text(line).trim().split(' ', '\t').first()

        fun makefile(): SyntaxNode {
            val root = node("makefile", 0, s.length)
            var at = 0
            while (at < s.length) {
                val line = line(at)
                at = line.next
                val content = text(line)
                when {
                    content.isBlank() -> Unit
                    content.trimStart().startsWith("#") -> root.add(node("comment", skipBlanks(line.from), line.to))
                    firstWord(line) == "define" -> {
                        var end = line
                        while (firstWord(end) != "endef") {
                            if (end.next >= s.length) { error = true; break }
                            end = line(end.next)
                        }
                        root.add(node("directive", skipBlanks(line.from), end.to))
                        at = end.next
                    }
                    else -> at = statement(root, line)
                }
            }
            return root
        }

        fun skipBlanks(from: Int): Int {
            var i = from
            while (i < s.length && (s[i] == ' ' || s[i] == '\t')) i++
            return i
        }

        /** Reads one statement into [root]; returns where the next line starts. */
        fun statement(root: SyntaxNode, line: Line): Int {
            val from = skipBlanks(line.from)
            if (firstWord(line) in DIRECTIVES) {
                root.add(node("directive", from, line.to))
                return line.next
            }
            val stop = find(from, line.to, "=:;#")
            when {
                stop < line.to && s[stop] == '=' -> root.add(node("variable_assignment", from, line.to))
                stop < line.to && s[stop] == ':' && s.startsWith("=", stop + 1) -> root.add(node("variable_assignment", from, line.to))
                stop < line.to && s[stop] == ':' && s.startsWith("::=", stop) -> root.add(node("variable_assignment", from, line.to))
                stop < line.to && s[stop] == ':' -> return rule(root, line, from, stop)
                else -> {
                    val end = if (stop < line.to && s[stop] == '#') stop else line.to
                    val call = s.startsWith("$(", from) || s.startsWith("\${", from)
                    if (!call) error = true
                    root.add(node(if (call) "function_call" else "ERROR", from, end))
                    if (end < line.to) root.add(node("comment", end, line.to))
                }
            }
            return line.next
        }

        /** A rule whose targets end at the colon at [colon]; returns where the line after its recipe starts. */
        fun rule(root: SyntaxNode, line: Line, from: Int, colon: Int): Int {
            val rest = if (s.startsWith("::", colon)) colon + 2 else colon + 1
            // A target-specific variable (`target: NAME = value`) is an assignment, not a rule.
            val stop = find(rest, line.to, "=;#")
            if (stop < line.to && s[stop] == '=') {
                root.add(node("variable_assignment", from, line.to))
                return line.next
            }
            val rule = ArrayList<SyntaxNode>()
            rule += words("targets", from, colon)
            if (rule[0].children.isEmpty()) error = true
            words("prerequisites", rest, stop).takeIf { it.children.isNotEmpty() }?.let { rule += it }
            val recipe = ArrayList<SyntaxNode>()
            if (stop < line.to && s[stop] == ';') recipe += node("recipe_line", skipBlanks(stop + 1), line.to)
            if (stop < line.to && s[stop] == '#') rule += node("comment", stop, line.to)

            // Tab-indented lines follow; blank lines, comments and conditionals may sit between them.
            var next = line.next
            var at = line.next
            val between = ArrayList<SyntaxNode>()
            while (at < s.length) {
                val after = line(at)
                val content = text(after)
                when {
                    content.startsWith("\t") -> {
                        recipe += between
                        between.clear()
                        recipe += node("recipe_line", after.from + 1, after.to)
                        next = after.next
                    }
                    content.isBlank() -> Unit
                    content.trimStart().startsWith("#") -> between += node("comment", skipBlanks(after.from), after.to)
                    firstWord(after) in CONDITIONALS -> between += node("directive", skipBlanks(after.from), after.to)
                    else -> break
                }
                at = after.next
            }
            if (recipe.isNotEmpty()) rule += node("recipe", recipe.first().startByte, recipe.last().endByte).also { r -> recipe.forEach { r.add(it) } }
            root.add(node("rule", from, maxOf(line.to, rule.last().endByte)).also { r -> rule.forEach { r.add(it) } })
            return next
        }

        /** The length of the blank at [i]: a space, a tab or a backslash that ends the line; 0 for none. */
        fun blank(i: Int): Int = when {
            s.startsWith(" ", i) || s.startsWith("\t", i) -> 1
            s.startsWith("\\\n", i) -> 2
            s.startsWith("\\\r\n", i) -> 3
            else -> 0
        }

        /** A node of [kind] holding the blank-separated `word`s between [from] and [to]. */
        fun words(kind: String, from: Int, to: Int): SyntaxNode {
            val words = ArrayList<SyntaxNode>()
            var i = from
            while (i < to) {
                val blank = blank(i)
                if (blank > 0) { i += blank; continue }
                var end = i
                while (end < to && blank(end) == 0) end = find(end, to, " \t\\").let { if (it == end) end + 1 else it }
                words += node("word", i, end)
                i = end
            }
            return node(kind, words.firstOrNull()?.startByte ?: from, words.lastOrNull()?.endByte ?: from)
                .also { n -> words.forEach { n.add(it) } }
        }

        /** The first of [chars] between [from] and [to] outside `$( … )` and `${ … }`, else [to]. */
        fun find(from: Int, to: Int, chars: String): Int {
            var depth = 0
            var i = from
            while (i < to) {
                val c = s[i]
                when {
                    c == '\\' && i + 1 < to && s[i + 1] != '\n' && s[i + 1] != '\r' -> i++
                    c == '$' && i + 1 < to && (s[i + 1] == '(' || s[i + 1] == '{') -> { depth++; i++ }
                    depth > 0 && (c == ')' || c == '}') -> depth--
                    depth == 0 && c in chars -> return i
                }
                i++
            }
            return to
        }
    }
}
