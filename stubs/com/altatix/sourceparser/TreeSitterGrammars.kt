// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had.
package com.altatix.sourceparser

internal object TreeSitterGrammars {
    fun parse(grammar: String, text: String): SyntaxTree = TODO("TreeSitterGrammars")
}
