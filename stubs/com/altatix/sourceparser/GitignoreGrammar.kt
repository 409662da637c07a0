// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had.
package com.altatix.sourceparser

internal object GitignoreGrammar {
    fun parse(text: String): SyntaxTree = TODO("GitignoreGrammar")
}
