package com.altatix.projectmodel.python

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * `requirements*.txt` parser.
 *
 * Collects the `requirement` entries (`name[extras] spec ; marker`) of the
 * parsed file; entries without a package name are skipped.
 */
object Requirements {
    private const val GRAMMAR = "requirements"

    data class Requirement(
        /** Package name as written. */
        val name: String,
        /** Extras declared for the package. */
        val extras: Set<String>,
        /** The raw version-spec as written (parentheses stripped), or null. */
        val range: String?,
        /** Individual comparator/version clauses of the spec. */
        val versions: List<Pair<String, String>>,
        /** The raw environment marker without the leading `;`, or null. */
        val marker: String?,
        /** Source line where the requirement starts. */
        val line: Int,
    )

    /**
     * Returns null when parsing fails, or when the spec yields no requirement or more than one.
     */
    fun of(spec: String): Requirement? = parse(spec.trim() + "\n").singleOrNull()

    /** Parse a whole requirements file. Returns an empty list when parsing fails. */
    fun parse(text: String): List<Requirement> {
        val source = if (text.endsWith("\n")) text else text + "\n"
        val tree = try {
            SyntaxParser.parse(GRAMMAR, source)
        } catch (e: Throwable) {
            // Any Throwable from the parser ends in an empty list instead of propagating.
            return emptyList()
        }
        /**
         * Only top-level requirement nodes are collected.
         */
        return tree.root.children
            .filter { it.kind == "requirement" }
            .mapNotNull { node -> tree.buildRequirement(node) }
    }

    private fun SyntaxTree.buildRequirement(node: SyntaxNode): Requirement? {
        val name = text(node.child("package") ?: return null)?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        val specNode = node.child("version_spec")
        // zipWithNext pairs each comparator with the node right after it, and the filter keeps
        // only comparator-version pairs. For example, ">=", "1.0", "<", "2" gives (">=", "1.0")
        // and ("<", "2").
        val versions = specNode?.children.orEmpty()
            .zipWithNext()
            .filter { (a, b) -> a.kind == "version_cmp" && b.kind == "version" }
            .map { (a, b) -> text(a)!!.trim() to text(b)!!.trim() }
        val extras = node.child("extras")?.children.orEmpty()
            .filter { it.kind == "package" }
            .map { text(it)!!.trim() }
            .toSet()
        // For example, "(>=1.0)" becomes ">=1.0"; a blank spec gives null.
        val range = specNode?.let { text(it) }?.trim()
            ?.removeSurrounding("(", ")")?.trim()?.takeIf { it.isNotEmpty() }
        val marker = node.child("marker_spec")?.let { text(it) }?.trim()
            ?.removePrefix(";")?.trim()?.takeIf { it.isNotEmpty() }
        return Requirement(name, extras, range, versions, marker, node.startLine)
    }
}
