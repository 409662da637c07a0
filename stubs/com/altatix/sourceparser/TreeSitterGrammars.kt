// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: hands the grammars
// tree-sitter serves to the io.github.bonede binding and copies its tree into SyntaxNodes.
package com.altatix.sourceparser

import java.lang.ref.Reference
import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TSReader
import org.treesitter.TSTreeCursor
import org.treesitter.TreeSitterBash
import org.treesitter.TreeSitterDockerfile
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterSwift

internal object TreeSitterGrammars {
    private fun language(grammar: String): TSLanguage = when (grammar) {
        "bash" -> TreeSitterBash()
        "dockerfile" -> TreeSitterDockerfile()
        "go" -> TreeSitterGo()
        "kotlin" -> TreeSitterKotlin()
        "python" -> TreeSitterPython()
        "swift" -> TreeSitterSwift()
        else -> throw IllegalArgumentException("No grammar named $grammar")
    }

    fun parse(grammar: String, text: String): SyntaxTree {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val parser = TSParser()
        parser.setLanguage(language(grammar))
        // The text is handed over as UTF-8 bytes, so the offsets tree-sitter gives back are UTF-8 offsets.
        val reader = TSReader { buffer, offset, _ ->
            val count = minOf(buffer.size, bytes.size - offset).coerceAtLeast(0)
            System.arraycopy(bytes, offset, buffer, 0, count)
            count
        }
        val tree = parser.parse(ByteArray(4096), null, reader, TSInputEncoding.TSInputEncodingUTF8)
            ?: throw IllegalStateException("tree-sitter gave no tree for $grammar")
        val root = tree.rootNode
        val cursor = TSTreeCursor(root)
        val copied = copy(cursor)
        val error = root.hasError()
        // The native tree and cursor are freed once unreachable; keep them until the copy is made.
        Reference.reachabilityFence(cursor)
        Reference.reachabilityFence(tree)
        return SyntaxTree(copied, bytes, error)
    }

    /** The cursor's node and its named descendants, each under the field name tree-sitter gives it. */
    private fun copy(cursor: TSTreeCursor): SyntaxNode {
        val node = cursor.currentNode()
        val copied = SyntaxNode(node.type, node.startByte, node.endByte, node.startPoint.row + 1, node.endPoint.row + 1)
        if (cursor.gotoFirstChild()) {
            do {
                if (cursor.currentNode().isNamed) copied.add(copy(cursor), cursor.currentFieldName())
            } while (cursor.gotoNextSibling())
            cursor.gotoParent()
        }
        return copied
    }
}
