package com.altatix.projectmodel.swift

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * One Swift `call_expression` node with readers for its callee and its labelled
 * and unlabelled arguments (`call_suffix` → `value_arguments` → `value_argument`).
 */
@Suppress("TooManyFunctions")
class SwiftCall(private val tree: SyntaxTree, val node: SyntaxNode) {

    /** The callee name, `null` when it is neither an identifier nor a member. */
    val callee: String? = callee(node.children.firstOrNull())

    /** Whether the call names its base implicitly, as `.target(...)` does. */
    val implicit: Boolean =
        node.children.firstOrNull()?.let {
            // Implicit member syntax parses as a prefix expression. The leading-dot check keeps
            // out other prefix operators such as `!` or `-`.
            it.kind == "prefix_expression" && tree.text(it).startsWith(".")
        } ?: false

    /**
     * This is the first line of the call, so a call spanning several lines reports where it
     * starts.
     */
    val line: Int get() = node.startLine

    /**
     * Keeps only value_argument children and drops the punctuation between them. The list is empty
     * when the call has no parenthesised argument list.
     */
    private val arguments: List<SyntaxNode> =
        node
            .child("call_suffix")
            ?.child("value_arguments")
            ?.children
            ?.filter { it.kind == "value_argument" }
            .orEmpty()

    /** The value of the named argument, or `null` if absent. */
    fun argument(label: String): SyntaxNode? =
        arguments.firstOrNull { it.field("name")?.let(tree::text) == label }?.field("value")

    /** Whether the named argument is present at all. */
    fun has(label: String): Boolean = argument(label) != null

    /** The named argument as a plain string, when it is one literal. */
    fun string(label: String): String? = argument(label)?.let(::literal)

    /** The first unlabelled argument as a plain string. */
    fun firstString(): String? =
        arguments.firstOrNull { it.field("name") == null }?.field("value")?.let(::literal)

    /** The named argument as plain strings, read from an array literal. */
    fun strings(label: String): List<String> =
        argument(label)
            ?.takeIf { it.kind == "array_literal" }
            ?.fields("element")
            ?.mapNotNull(::literal)
            .orEmpty()

    /** The member name the named argument refers to, as in `.case` or `Type.case`. */
    fun member(label: String): String? = argument(label)?.let(::member)

    /** Every member named anywhere inside the argument. */
    fun members(label: String): Set<String> =
        argument(label)
            ?.walk()
            ?.mapNotNull(::member)
            ?.toSet()
            .orEmpty()

    /** The named argument as a call, when it is one. */
    fun call(label: String): SwiftCall? =
        argument(label)
            ?.takeIf { it.kind == "call_expression" }
            ?.let { SwiftCall(tree, it) }

    // A line string literal made only of text fragments; an interpolation or any
    // other named part yields null.
    private fun literal(node: SyntaxNode): String? {
        // Any other node kind yields null, multiline string literals included.
        if (node.kind != "line_string_literal") return null
        val parts = node.children.filter(SyntaxNode::isNamed)
        if (parts.any { it.kind != "line_str_text" }) return null
        return parts.joinToString(separator = "") { tree.text(it) }
    }

    /**
     * `.case` gives the prefix target and `Type.case` gives the innermost suffix identifier.
     * Anything else, such as a nested call, yields null.
     */
    private fun member(node: SyntaxNode): String? =
        when {
            node.kind == "prefix_expression" && tree.text(node).startsWith(".") ->
                node.field("target")?.takeIf { it.kind == "simple_identifier" }?.let(tree::text)
            node.kind == "navigation_expression" ->
                node.field("suffix")?.field("suffix")?.takeIf { it.kind == "simple_identifier" }?.let(tree::text)
            else -> null
        }

    private fun callee(head: SyntaxNode?): String? =
        when {
            // A plain name such as `foo(...)` is taken whole. Otherwise the member name is used,
            // so `Foo.bar(...)` and `.bar(...)` both give `bar`.
            head?.kind == "simple_identifier" -> tree.text(head)
            head == null -> null
            else -> member(head)
        }

    companion object {
        /** The grammar name passed to the parser. */
        const val GRAMMAR = "swift"

        fun parse(text: String): SyntaxTree = SyntaxParser.parse(GRAMMAR, text)

        /** Every call in the file, nested calls included. */
        fun all(tree: SyntaxTree): Sequence<SwiftCall> =
            tree
                .root
                .walk()
                .filter { it.kind == "call_expression" }
                .map { SwiftCall(tree, it) }

        /**
         * The calls [declares] accepts, without descending into a call it accepted.
         * Children are visited in source order.
         */
        fun declared(
            tree: SyntaxTree,
            declares: (SwiftCall) -> Boolean,
        ): List<SwiftCall> {
            val found = mutableListOf<SwiftCall>()
            val stack = ArrayDeque<SyntaxNode>().apply { addLast(tree.root) }
            while (stack.isNotEmpty()) {
                val node = stack.removeLast()
                if (node.kind == "call_expression") {
                    val call = SwiftCall(tree, node)
                    if (declares(call)) {
                        found.add(call)
                        // Skipping the children means nested calls inside an accepted call are
                        // never reported. Rejected calls are still descended into.
                        continue
                    }
                }
                // Children are pushed in reverse so the stack pops the first child first, which
                // keeps results in source order.
                for (index in node.children.indices.reversed()) {
                    stack.addLast(node.children[index])
                }
            }
            return found
        }
    }
}
