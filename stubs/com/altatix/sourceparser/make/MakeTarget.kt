// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: one target of a Makefile.
package com.altatix.sourceparser.make

/** A target's [name] and its recipe lines, without the leading tab. */
data class MakeTarget(val name: String, val recipe: List<String>)
