// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: a small hand-written
// parser of go.mod and go.work files giving the node kinds of the public tree-sitter-go-mod grammar that GoMod reads.
package com.altatix.sourceparser

/**
 * `source_file` holds `<verb>_directive`s and `comment`s. A directive holds its words (`module_path`, `file_path`,
 * `version`, `go_version`, `toolchain_name`) or, for the verbs of [SPECS], one `<verb>_spec` for each entry on its
 * line or in its `( … )` block, the spec holding its words and a trailing `comment`. `=>` is no word.
 */
internal object GoModGrammar {
    private val VERBS = mapOf(
        "gomod" to setOf("module", "go", "toolchain", "require", "replace", "exclude", "retract"),
        "gowork" to setOf("go", "toolchain", "use", "replace"),
    )
    private val SPECS = setOf("require", "replace", "exclude", "retract", "use")

    fun parse(grammar: String, text: String): SyntaxTree {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // One character a byte (ISO-8859-1), so string offsets are UTF-8 byte offsets.
        val s = String(bytes, Charsets.ISO_8859_1)
        val verbs = VERBS.getValue(grammar)
        var error = false
        var line = 1
        var i = 0
        fun node(kind: String, from: Int, to: Int) = SyntaxNode(kind, from, to, line, line)

        fun lineEnd(from: Int) = s.indexOf('\n', from).let { if (it < 0) s.length else it }

        /** The words of the rest of the line, its comment last; each of `()[],` is a word of its own. */
        fun words(): List<Pair<Int, Int>> {
            val found = ArrayList<Pair<Int, Int>>()
            while (i < s.length && s[i] != '\n') {
                val start = i
                when {
                    s[i] in " \t\r" -> { i++; continue }
                    s.startsWith("//", i) -> i = lineEnd(i).let { if (s[it - 1] == '\r') it - 1 else it }
                    s[i] in "()[]," -> i++
                    s[i] == '"' || s[i] == '`' -> {
                        val close = s.indexOf(s[i], i + 1)
                        if (close < 0 || close > lineEnd(i)) { error = true; i = lineEnd(i); continue }
                        i = close + 1
                    }
                    else -> while (i < s.length && s[i] !in " \t\r\n()[]," && !s.startsWith("//", i)) i++
                }
                found.add(start to i)
            }
            return found
        }

        /** The word nodes of one entry of [verb], its comment last. */
        fun entry(verb: String, parts: List<Pair<Int, Int>>): List<SyntaxNode> {
            var position = 0
            return parts.mapNotNull { (from, to) ->
                val word = s.substring(from, to)
                when {
                    word.startsWith("//") -> node("comment", from, to)
                    word == "=>" -> { position = 0; null }
                    verb == "retract" && (word == "[" || word == "]" || word == ",") -> null
                    else -> {
                        val kind = when {
                            verb == "module" -> "module_path"
                            verb == "go" -> "go_version"
                            verb == "toolchain" -> "toolchain_name"
                            verb == "use" || word.startsWith("./") || word.startsWith("../") || word.startsWith("/") -> "file_path"
                            verb == "retract" || position > 0 -> "version"
                            else -> "module_path"
                        }
                        position++
                        node(kind, from, to)
                    }
                }
            }
        }

        fun spec(verb: String, parts: List<Pair<Int, Int>>): SyntaxNode? {
            val words = entry(verb, parts).ifEmpty { error = true; return null }
            return SyntaxNode("${verb}_spec", words.first().startByte, words.last().endByte, line, line)
                .apply { words.forEach { add(it) } }
        }

        val top = ArrayList<SyntaxNode>()
        while (i < s.length) {
            val parts = words()
            if (parts.isNotEmpty()) {
                val (from, to) = parts.first()
                val verb = s.substring(from, to)
                val rest = parts.drop(1)
                when {
                    verb.startsWith("//") -> top.add(node("comment", from, to))
                    verb !in verbs -> error = true
                    rest.firstOrNull()?.let { s.substring(it.first, it.second) } == "(" -> {
                        // A block: its entries, one a line, up to the `)` on a line of its own.
                        val startLine = line
                        val inside = ArrayList<SyntaxNode>(entry(verb, rest.drop(1)).filter { it.isComment() })
                        var end = -1
                        while (end < 0 && i < s.length) {
                            i++
                            line++
                            val entryParts = words()
                            when {
                                entryParts.isEmpty() -> {}
                                s.substring(entryParts[0].first, entryParts[0].second) == ")" -> end = entryParts[0].second
                                s.startsWith("//", entryParts[0].first) -> inside.addAll(entry(verb, entryParts))
                                verb in SPECS -> spec(verb, entryParts)?.let { inside.add(it) }
                                else -> inside.addAll(entry(verb, entryParts))
                            }
                        }
                        if (end < 0) { error = true; end = s.length }
                        top.add(SyntaxNode("${verb}_directive", from, end, startLine, line).apply { inside.forEach { add(it) } })
                    }
                    else -> {
                        val inside = if (verb in SPECS && rest.any { !s.startsWith("//", it.first) }) listOfNotNull(spec(verb, rest)) else entry(verb, rest)
                        val end = inside.lastOrNull()?.endByte ?: to
                        top.add(node("${verb}_directive", from, end).apply { inside.forEach { add(it) } })
                    }
                }
            }
            if (i < s.length) { i++; line++ }
        }
        val document = SyntaxNode("source_file", 0, s.length, 1, line).apply { top.forEach { add(it) } }
        return SyntaxTree(document, bytes, error)
    }
}
