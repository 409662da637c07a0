// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: the targets of a make tree.
package com.altatix.sourceparser.make

import com.altatix.sourceparser.SyntaxTree

object MakeTargets {
    /** A backslash ending a recipe line, with the line break and the tab that starts the continued line. */
    private val CONTINUATION = Regex("\\\\\\r?\\n\\t?")

    /** One target for each target name of each rule, in source order, with the rule's recipe lines joined. */
    fun read(tree: SyntaxTree): List<MakeTarget> = tree.root.children.filter { it.kind == "rule" }.flatMap { rule ->
        val recipe = rule.child("recipe")?.children.orEmpty()
            .filter { it.kind == "recipe_line" }
            .map { tree.text(it).replace(CONTINUATION, "") }
        rule.child("targets")?.children.orEmpty().map { MakeTarget(tree.text(it), recipe) }
    }
}
