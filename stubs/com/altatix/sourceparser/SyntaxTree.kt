// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: a parsed text.
package com.altatix.sourceparser

/** The [root] of a parsed text, the text as UTF-8 [bytes], and whether some of it could not be read. */
class SyntaxTree(val root: SyntaxNode, val bytes: ByteArray, val hasError: Boolean) {
    fun text(node: SyntaxNode): String = String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
}
