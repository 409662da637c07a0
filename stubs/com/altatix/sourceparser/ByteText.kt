// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: what its hand-written
// parsers share.
package com.altatix.sourceparser

/**
 * A text read one UTF-8 byte a character (ISO-8859-1), so string offsets are UTF-8 byte offsets, and the line of
 * each offset, so a node knows its lines.
 */
internal open class ByteText(val s: String) {
    private val lineAt = IntArray(s.length + 1).also { a ->
        var n = 1
        for (k in s.indices) { a[k] = n; if (s[k] == '\n') n++ }
        a[s.length] = n
    }

    fun node(kind: String, from: Int, to: Int) = SyntaxNode(kind, from, to, lineAt[from], lineAt[maxOf(from, to - 1)])
}
