package com.altatix.projectmodel.python

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

/**
 * The parsed shape of a Python source file: the top-level packages it imports anywhere in the
 * module, its top-level `name = call(...)` assignments, and whether it has a top-level
 * `if __name__ == "__main__"` guard.
 */
public class PythonSource private constructor(
    public val imports: Set<String>,
    public val assignments: List<PythonAssignment>,
    public val mainGuard: Boolean,
) {
    /** The first assignment whose callee is one of [callees]. */
    public fun assigned(callees: Set<String>): PythonAssignment? =
        assignments.firstOrNull { it.callee in callees }

    public companion object {
        /** An unparseable file yields an empty structure, never an error. */
        public fun parse(text: String): PythonSource {
            val tree = runCatching { SyntaxParser.parse("python", text) }.getOrNull() ?: return NOTHING

            // Imports are collected from the whole tree, including those inside functions, while
            // assignments and the guard are top-level only.
            val imports = tree.root.walk()
                .flatMap { it.parseImportNames() }
                .map { tree.text(it).substringBefore('.').trim() }
                .filter { it.isNotEmpty() }
                .toSet()

            val assignments = tree.root.children.mapNotNull { it.assignment(tree) }

            val guard = tree.root.children.any { statement ->
                statement.kind == "if_statement" &&
                    (statement.field("condition")?.isMainGuard(tree) == true)
            }

            return PythonSource(imports, assignments, guard)
        }

        private val NOTHING = PythonSource(emptySet(), emptyList(), false)
    }
}

/** This node if it is a dotted name, otherwise null. */
private fun SyntaxNode.dotted(): SyntaxNode? = takeIf { it.kind == "dotted_name" }

/** The module names an import statement makes available; empty for anything else. */
private fun SyntaxNode.parseImportNames(): List<SyntaxNode> = when (kind) {
    "import_statement" -> fields("name").mapNotNull {
        (if (it.kind == "aliased_import") it.field("name") else it)?.dotted()
    }
    "import_from_statement" -> listOfNotNull(field("module_name")?.dotted())
    else -> emptyList()
}

private fun SyntaxNode.assignment(tree: SyntaxTree): PythonAssignment? {
    val assignment = if (kind == "expression_statement") child("assignment") else takeIf { it.kind == "assignment" }
    assignment ?: return null
    // Only a bare name target counts; tuple or attribute targets are skipped.
    val name = assignment.field("left")?.takeIf { it.kind == "identifier" } ?: return null
    val call = assignment.field("right")?.takeIf { it.kind == "call" } ?: return null
    val function = call.field("function") ?: return null
    // For an attribute call like `a.b.Foo()` the callee is just "Foo".
    val callee = when (function.kind) {
        "identifier" -> function
        "attribute" -> function.field("attribute")
        else -> null
    } ?: return null
    return PythonAssignment(tree.text(name), tree.text(callee), line = startLine)
}

/** Is this `if` condition `__name__ == "__main__"`, in either operand order? */
private fun SyntaxNode.isMainGuard(tree: SyntaxTree): Boolean {
    val comparison =
        if (kind == "parenthesized_expression") firstNamed() ?: return false else this
    val operands = comparison.children.filterNot { it.isComment() }
    // Requiring exactly two operands rejects chained comparisons such as `a == b == c`.
    if (comparison.kind != "comparison_operator" || operands.size != 2) return false

    // The operator is not a separate child here, so it is read from the source bytes between the
    // two operands and trimmed: `__name__ == "__main__"` gives " == ".
    val operator = String(
        tree.bytes,
        operands[0].endByte,
        operands[1].startByte - operands[0].endByte,
    )
    if (operator.trim() != "==") return false

    // Operands may come in either order; two identifiers or two strings fail here.
    val name = operands.firstOrNull { it.kind == "identifier" } ?: return false
    val literal = operands.firstOrNull { it.kind == "string" } ?: return false
    // An f-string is never the literal "__main__", however it renders.
    val isPlainString = literal.children.none { it.kind == "interpolation" }
    return tree.text(name) == "__name__" &&
        isPlainString &&
        literal.child("string_content")?.let { tree.text(it) } == "__main__"
}
