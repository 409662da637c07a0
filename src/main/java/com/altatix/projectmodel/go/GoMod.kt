/*
 * Turns go.mod or go.work text into flat Directive records using the shared syntax parser. Each
 * top-level directive node yields one record, or one per spec child when it has specs, with
 * comment nodes dropped from the words. For replace specs, arrow supplies where a "=>" word is
 * inserted. module and all only filter the resulting list.
 */
package com.altatix.projectmodel.go

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser

/**
 * Parser for `go.mod` and `go.work` files. Reads every directive with its
 * leading keyword.
 */
public class GoMod(
  text: String,
  work: Boolean = false,
) {
  public data class Directive(
    public val verb: String,
    public val words: List<String>,
    public val line: Int,
    public val comment: String? = null,
  ) {
    /**
     * Checks the first word after "//", split on spaces and semicolons, so "// indirect; test" is
     * true.
     */
    public val indirect: Boolean
      get() = comment
        ?.removePrefix("//")
        ?.trim()
        ?.split(' ', ';')
        ?.firstOrNull() == "indirect"
  }

  /**
   * Any exception from parsing leaves the list empty instead of failing construction.
   */
  public val directives: List<Directive> =
    runCatching {
      val tree = SyntaxParser.parse(if (work) "gowork" else "gomod", text)
      tree.root.children
        .filter { it.kind.endsWith("_directive") }
        .flatMap { node ->
          val verb = node.kind.removeSuffix("_directive")
          val specs = node.children.filter { it.kind.endsWith("_spec") }
          // A directive without specs takes all its non-comment children as words and keeps no
          // comment.
          if (specs.isEmpty()) {
            listOf(
              Directive(
                verb,
                node.children.filter { !it.isComment() }.map(tree::text),
                node.startLine,
              )
            )
          } else {
            specs.map { spec ->
              val parts = spec.children.filter { !it.isComment() }
              val words = parts.map(tree::text).toMutableList()
              if (verb == "replace") {
                // Indices in words match parts, so [a, v1, b, v2] becomes a v1 => b v2.
                arrow(parts)?.let { words.add(it, "=>") }
              }
              Directive(
                verb,
                words,
                spec.startLine,
                spec.children.firstOrNull { it.isComment() }?.let(tree::text),
              )
            }
          }
        }
    }.getOrElse { listOf() }

  // The "=>" of a replace directive goes before the second path.
  private fun arrow(parts: List<SyntaxNode>): Int? {
    val paths = parts.withIndex().filter { it.value.kind == "module_path" || it.value.kind == "file_path" }
    // Null when there are fewer than two paths, so no arrow is inserted.
    return paths.getOrNull(1)?.index
  }

  /** The `module` path, or null for a `go.work` file. */
  public val module: String?
    get() = directives.firstOrNull { it.verb == "module" }?.words?.firstOrNull()

  /** Every directive with this verb. */
  public fun all(verb: String): List<Directive> =
    directives.filter { it.verb == verb }
}
