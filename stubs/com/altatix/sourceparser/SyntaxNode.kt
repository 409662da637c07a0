// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: a node of a syntax tree.
package com.altatix.sourceparser

/** One named node: its [kind], its place in the source (1-based lines, UTF-8 byte offsets) and its named children. */
class SyntaxNode(
    val kind: String,
    val startByte: Int,
    val endByte: Int,
    val startLine: Int,
    val endLine: Int,
) {
    private val nodes = ArrayList<SyntaxNode>()

    val children: List<SyntaxNode> get() = nodes

    var parent: SyntaxNode? = null
        private set

    /** The field name this node sits under in its parent, if any. */
    var field: String? = null
        private set

    /** Only named nodes are kept. */
    val isNamed: Boolean get() = true

    fun add(child: SyntaxNode, field: String? = null): SyntaxNode {
        child.parent = this
        child.field = field
        nodes.add(child)
        return child
    }

    fun field(name: String): SyntaxNode? = nodes.firstOrNull { it.field == name }

    fun fields(name: String): List<SyntaxNode> = nodes.filter { it.field == name }

    fun child(kind: String): SyntaxNode? = nodes.firstOrNull { it.kind == kind }

    fun firstNamed(): SyntaxNode? = nodes.firstOrNull()

    /** This node, then its descendants in source order. */
    fun walk(): Sequence<SyntaxNode> = sequence {
        yield(this@SyntaxNode)
        for (child in nodes) yieldAll(child.walk())
    }

    /** The parent, its parent, and so on up to the root. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    fun isComment(): Boolean = kind.endsWith("comment")

    override fun toString(): String = "$kind[$startLine-$endLine]"
}
