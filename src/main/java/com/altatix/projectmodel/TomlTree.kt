package com.altatix.projectmodel

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * A parsed view of a TOML document: per-table, per-key entries with their line
 * numbers, and tables with their start lines.
 *
 * Built on the `toml` grammar of [SyntaxParser]. If parsing fails, [parse]
 * returns null.
 *
 * Paths are plain string lists, so it's reusable for any TOML.
 */
class TomlTree private constructor(
    val tables: List<Table>,
    val entries: List<Entry>,
    /** Every string-array element, as its own entry (value = unquoted text). */
    val elements: List<Entry>,
) {
    data class Table(val path: List<String>, val line: Int, val end: Int)
    data class Entry(val table: List<String>, val key: List<String>, val line: Int, val value: String) {
        val path: List<String> get() = table + key
    }

    /** The line a key is declared on — direct entry, `[a.b]` header, or a dotted key beneath it. */
    fun lineOf(path: List<String>, name: String): Int? {
        // Checks run in this order: a direct entry, then a `[path.name]` header, then a dotted key
        // beneath it. The first match wins.
        entries.firstOrNull { it.table == path && it.key.firstOrNull() == name }
            ?.let { return it.line }
        tables.firstOrNull { it.path == path + name }?.let { return it.line }
        // With path [a] and name b, an entry in table [a,b] or one keyed `b.c` in [a] matches. The
        // size check drops entries from deeper tables such as [a,b,x].
        return entries.firstOrNull {
            it.path.take(path.size + 1) == path + name && it.table.size <= path.size + 1
        }?.line
    }

    fun entriesOf(path: List<String>): List<Entry> = entries.filter { it.table == path }

    /**
     * The line of [key] under a table whose *last* segment is [table]: either an entry
     * in that table, or a header whose last two segments are [table] and [key].
     */
    fun lineIn(table: String, key: String): Int? {
        entries.firstOrNull { it.table.lastOrNull() == table && it.key.firstOrNull() == key }
            ?.let { return it.line }
        // The size check keeps the index at `size - 2` from going negative on single-segment
        // headers.
        tables.firstOrNull { it.path.size >= 2 && it.path[it.path.size - 2] == table && it.path.last() == key }
            ?.let { return it.line }
        return null
    }

    fun table(path: List<String>): Table? = tables.firstOrNull { it.path == path }

    companion object {
        fun parse(text: String): TomlTree? {
            // A parser exception yields null, the same as a null tree.
            val tree = runCatching { SyntaxParser.parse("toml", text) }.getOrNull() ?: return null
            val tables = ArrayList<Table>()
            val entries = ArrayList<Entry>()
            val elements = ArrayList<Entry>()
            // Only root children are read. Pairs below a header are collected from that header's
            // node with its path as the table.
            for (top in tree.root.children) {
                when (top.kind) {
                    "pair" -> pair(tree, top, emptyList())?.let {
                        entries.add(it)
                        elements.addAll(strings(tree, top, emptyList()))
                    }
                    "table_array_element", "table" -> {
                        val keyNode = top.children.firstOrNull { it.kind in KEYS } ?: continue
                        val path = key(tree, keyNode)
                        // Each `[[x]]` element adds its own Table with the same path, and `table`
                        // returns the first.
                        tables.add(Table(path, top.startLine, top.endLine))
                        top.children.filter { it.kind == "pair" }.forEach { p ->
                            pair(tree, p, path)?.let { entries.add(it) }
                            elements.addAll(strings(tree, p, path))
                        }
                    }
                }
            }
            return TomlTree(tables, entries, elements)
        }

        /** Each string inside an array `pair`'s value, as its own entry (line-addressable). */
        private fun strings(tree: SyntaxTree, pair: SyntaxNode, table: List<String>): List<Entry> {
            val keyNode = pair.children.firstOrNull { it.kind in KEYS } ?: return emptyList()
            val key = key(tree, keyNode)
            val array = pair.children.lastOrNull()?.takeIf { it.kind == "array" } ?: return emptyList()
            return array.walk()
                .filter { it.kind == "string" && it.parent?.kind == "array" }
                .map { Entry(table, key, it.startLine, unquote(tree.text(it))) }
                .toList()
        }

        /**
         * Strips `"`, `"""`, `'`, or `'''` delimiters, unwrapping triple quotes
         * *before* single ones so `"""x"""` doesn't keep inner quotes.
         */
        private fun unquote(text: String): String {
            val delim = QUOTES.firstOrNull {
                // The length check stops a lone `"` from counting as both delimiters. `""`
                // unquotes to an empty string.
                text.length >= 2 * it.length && text.startsWith(it) && text.endsWith(it)
            }
            return if (delim != null) text.substring(delim.length, text.length - delim.length) else text
        }

        private fun pair(tree: SyntaxTree, node: SyntaxNode, table: List<String>): Entry? {
            val keyNode = node.children.firstOrNull { it.kind in KEYS } ?: return null
            // A pair with no value child gets "" as its value.
            val value = node.children.lastOrNull { it !== keyNode && !it.isComment() }
            // Unlike `elements`, this value is the raw source text, quotes included.
            return Entry(table, key(tree, keyNode), node.startLine, value?.let { tree.text(it) } ?: "")
        }

        private fun key(tree: SyntaxTree, node: SyntaxNode): List<String> = when (node.kind) {
            "dotted_key" -> node.children.filter { it.kind in KEYS }.flatMap { key(tree, it) }
            "quoted_key" -> tree.text(node).trim().let { listOf(it.substring(1, it.length - 1)) }
            else -> listOf(tree.text(node).trim())
        }

        private val KEYS = setOf("bare_key", "quoted_key", "dotted_key")

        /** Longest delimiters first so `"""` is stripped as a unit, not as `""` + `"`. */
        private val QUOTES = listOf("\"\"\"", "'''", "\"", "'")
    }
}
