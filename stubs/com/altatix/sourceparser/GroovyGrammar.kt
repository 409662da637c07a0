// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: a small hand-written reader
// of the Groovy that Gradle scripts are written in, into the node kinds the Gradle readers walk. Not a Groovy parser.
package com.altatix.sourceparser

/**
 * The source is `command`s. A command runs to a newline or `;` outside parentheses, brackets and blocks (a line ending
 * in `,` or an operator other than `->` goes on), and holds `unit`s (`identifier`s and `func`s joined by `.`), `string`s,
 * `number`s, `list`s, `operators`, `arg_spliter`s (`,` and `:`), `decorate`s and `block`s (the unit before `{`, then
 * the block's commands). Comments sit beside the command they end. What it cannot read sets `hasError`.
 */
internal object GroovyGrammar {
    fun parse(text: String): SyntaxTree = Reader(text).read()

    private val OPERATORS = listOf(
        "->", "+=", "-=", "*=", "/=", "==", "!=", "<=", ">=", "&&", "||", "<<", ">>", "..", "?:", "=~", "**", "++", "--",
        "=", "+", "-", "~", "!", "*", "/", "%", "<", ">", "?", "&", "|", "^",
    )
    private val NUMBER = Regex("""0[xX][0-9a-fA-F_]+[lL]?|\d[\d_]*(\.\d[\d_]*)?([eE][+-]?\d+)?[lLiIfFdDgG]?""")

    private class Reader(private val s: String) {
        private val byteAt = IntArray(s.length + 1)
        private val lineAt = IntArray(s.length + 1)
        private var i = 0
        private var error = false

        /** Units that follow a list, string or block through a `.`, as `each` in `['a'].each { }`. */
        private val joined = HashSet<SyntaxNode>()

        /** Each node's place as character offsets. */
        private val chars = HashMap<SyntaxNode, IntRange>()

        init {
            var bytes = 0
            var line = 1
            for ((k, c) in s.withIndex()) {
                byteAt[k] = bytes
                lineAt[k] = line
                bytes += when {
                    c.code < 0x80 -> 1
                    c.code < 0x800 -> 2
                    c.isHighSurrogate() -> 4
                    c.isLowSurrogate() -> 0
                    else -> 3
                }
                if (c == '\n') line++
            }
            byteAt[s.length] = bytes
            lineAt[s.length] = line
        }

        fun read(): SyntaxTree {
            val root = node("source_file", 0, s.length)
            commands(inBlock = false).forEach { root.add(it) }
            return SyntaxTree(root, s.toByteArray(Charsets.UTF_8), error)
        }

        private fun node(kind: String, from: Int, to: Int, children: List<SyntaxNode> = emptyList()): SyntaxNode {
            val node = SyntaxNode(kind, byteAt[from], byteAt[to], lineAt[from], lineAt[maxOf(from, to - 1)])
            children.forEach { node.add(it) }
            chars[node] = from until to
            return node
        }

        private fun peek(ahead: Int = 0): Char = if (i + ahead < s.length) s[i + ahead] else '\u0000'

        private fun atEnd() = i >= s.length

        private fun startsComment() = peek() == '/' && (peek(1) == '/' || peek(1) == '*')

        private fun comment(): SyntaxNode {
            val from = i
            if (peek(1) == '/') {
                while (!atEnd() && peek() != '\n') i++
                return node("line_comment", from, i)
            }
            val close = s.indexOf("*/", i + 2)
            if (close < 0) error = true
            i = if (close < 0) s.length else close + 2
            return node("block_comment", from, i)
        }

        /** Commands and comments up to the end of the text, or to a `}` when [inBlock]. */
        private fun commands(inBlock: Boolean): List<SyntaxNode> {
            val found = ArrayList<SyntaxNode>()
            while (true) {
                while (!atEnd() && (peek().isWhitespace() || peek() == ';')) i++
                when {
                    atEnd() -> { if (inBlock) error = true; return found }
                    peek() == '}' -> if (inBlock) return found else { error = true; i++ }
                    startsComment() -> found.add(comment())
                    else -> command(found)
                }
            }
        }

        private fun command(found: MutableList<SyntaxNode>) {
            val items = ArrayList<SyntaxNode>()
            val comments = ArrayList<SyntaxNode>()
            while (true) {
                while (peek() == ' ' || peek() == '\t' || peek() == '\r') i++
                val last = items.lastOrNull()
                val goesOn = last != null && (last.kind == "arg_spliter" || last.kind == "operators" && text(last) != "->")
                if (peek() == '\n' && goesOn) { i++; continue }
                if (atEnd() || peek() == '\n' || peek() == ';' || peek() == '}') break
                if (startsComment()) comments.add(comment()) else item(items)
            }
            if (items.isNotEmpty()) found.add(node("command", chars[items.first()]!!.first, chars[items.last()]!!.last + 1, items))
            found.addAll(comments)
        }

        /** The arguments of an `arg_block` or the elements of a `list`, up to [close]. */
        private fun arguments(kind: String, close: Char): SyntaxNode {
            val from = i++
            val items = ArrayList<SyntaxNode>()
            while (true) {
                while (!atEnd() && peek().isWhitespace()) i++
                when {
                    atEnd() || peek() == '}' -> { error = true; break }
                    peek() == close -> { i++; break }
                    startsComment() -> items.add(comment())
                    else -> item(items)
                }
            }
            return node(kind, from, i, items)
        }

        /** Reads one item into [items]; a block takes the unit before it (and a list or string joined to it). */
        private fun item(items: MutableList<SyntaxNode>) {
            val c = peek()
            val from = i
            when {
                c == '@' && Character.isJavaIdentifierStart(peek(1)) -> {
                    i++
                    val name = identifier()
                    items.add(node("decorate", from, i, listOf(name)))
                }
                c == '\'' || c == '"' -> items.add(string())
                c.isDigit() -> {
                    val match = NUMBER.matchAt(s, i)!!
                    i = match.range.last + 1
                    items.add(node("number", from, i))
                }
                c == '[' -> items.add(arguments("list", ']'))
                c == '(' -> items.add(arguments("arg_block", ')'))
                c == '{' -> items.add(block(items))
                Character.isJavaIdentifierStart(c) -> items.add(unit())
                c == '.' && Character.isJavaIdentifierStart(peek(1)) -> {
                    i++
                    items.add(unit().also { joined.add(it) })
                }
                c == ',' || c == ':' -> { i++; items.add(node("arg_spliter", from, i)) }
                else -> {
                    val operator = OPERATORS.firstOrNull { s.startsWith(it, i) }
                    if (operator != null) {
                        i += operator.length
                        items.add(node("operators", from, i))
                    } else {
                        error = true
                        i++
                    }
                }
            }
        }

        private fun block(items: MutableList<SyntaxNode>): SyntaxNode {
            val head = ArrayList<SyntaxNode>()
            if (items.lastOrNull()?.kind == "unit") {
                head.add(items.removeAt(items.size - 1))
                while (head.first() in joined && items.isNotEmpty()) head.add(0, items.removeAt(items.size - 1))
            }
            val from = head.firstOrNull()?.let { chars[it]!!.first } ?: i
            i++
            val body = commands(inBlock = true)
            if (peek() == '}') i++
            return node("block", from, i, head + body)
        }

        private fun identifier(): SyntaxNode {
            val from = i
            while (!atEnd() && Character.isJavaIdentifierPart(peek())) i++
            return node("identifier", from, i)
        }

        /** `a.b(c)."d"`: identifiers and calls joined by `.` (also `?.`, `*.` and a `.` that starts the next line). */
        private fun unit(): SyntaxNode {
            val from = i
            val parts = arrayListOf(part())
            while (true) {
                var j = i
                while (j < s.length && s[j].isWhitespace()) j++
                if (j < s.length && (s[j] == '?' || s[j] == '*') && s.startsWith(".", j + 1)) j++
                if (j >= s.length || s[j] != '.' || j + 1 >= s.length) break
                val next = s[j + 1]
                when {
                    Character.isJavaIdentifierStart(next) -> { i = j + 1; parts.add(part()) }
                    next == '\'' || next == '"' -> { i = j + 1; parts.add(string()) }
                    else -> break
                }
            }
            return node("unit", from, i, parts)
        }

        /** An identifier, or a `func` when an argument list follows it on the same line. */
        private fun part(): SyntaxNode {
            val name = identifier()
            var j = i
            while (j < s.length && (s[j] == ' ' || s[j] == '\t')) j++
            if (j >= s.length || s[j] != '(') return name
            i = j
            val arguments = arguments("arg_block", ')')
            return node("func", chars[name]!!.first, i, listOf(name, arguments))
        }

        /** A quoted string; a double-quoted one holds its `$x` and `${…}` as `interpolation` children. */
        private fun string(): SyntaxNode {
            val from = i
            val quote = peek()
            val triple = s.startsWith("$quote$quote$quote", i)
            val end = if (triple) "$quote$quote$quote" else "$quote"
            i += end.length
            val parts = ArrayList<SyntaxNode>()
            while (true) {
                if (atEnd() || !triple && peek() == '\n') { error = true; break }
                if (s.startsWith(end, i)) { i += end.length; break }
                val at = i
                when {
                    peek() == '\\' -> i += 2
                    quote == '"' && peek() == '$' && peek(1) == '{' -> {
                        var depth = 0
                        while (!atEnd()) {
                            if (peek() == '{') depth++
                            if (peek() == '}' && --depth == 0) break
                            i++
                        }
                        if (atEnd()) error = true else i++
                        parts.add(node("interpolation", at, i))
                    }
                    quote == '"' && peek() == '$' && Character.isJavaIdentifierStart(peek(1)) -> {
                        i++
                        while (!atEnd() && (Character.isJavaIdentifierPart(peek()) && peek() != '$' ||
                                peek() == '.' && Character.isJavaIdentifierStart(peek(1)))) i++
                        parts.add(node("interpolation", at, i))
                    }
                    else -> i++
                }
            }
            i = minOf(i, s.length)
            return node("string", from, i, parts)
        }

        private fun text(node: SyntaxNode) = s.substring(chars[node]!!)
    }
}
