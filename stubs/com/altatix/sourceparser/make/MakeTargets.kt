// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: the targets of a make tree.
package com.altatix.sourceparser.make

import com.altatix.sourceparser.SyntaxTree

object MakeTargets {
    fun read(tree: SyntaxTree): List<MakeTarget> = TODO()
}
