package com.altatix.projectmodel.go

import com.altatix.sourceparser.SyntaxParser

/**
 * Structural facts of one `.go` file: its declared package, its import paths, and its `//`
 * line comments (`//go:generate`, `//go:build`, directives, and prose).
 *
 * Parsing is total: a hard parser failure yields a source with nothing in it.
 */
public class GoSource private constructor(
  /** The declared package, or null if none parsed. */
  public val packageName: String?,
  /** The import paths, quotes and aliases stripped. */
  public val imports: List<String>,
  /** The `//` line comments, in source order. */
  public val comments: List<String>,
) {
  public companion object {
    public fun parse(text: String): GoSource {
      // A parser exception yields an empty source instead of propagating.
      val tree = runCatching { SyntaxParser.parse("go", text) }.getOrNull()
        ?: return GoSource(null, listOf(), listOf())
      // Imports are gathered from the whole tree, not only the top level. Block comments are
      // dropped because only text starting with "//" after trimming is kept.
      return GoSource(
        packageName = tree.root.children.firstOrNull { it.kind == "package_clause" }
          ?.child("package_identifier")
          ?.let(tree::text),
        imports = tree.root.walk()
          .filter { it.kind == "import_spec" }
          .mapNotNull { it.field("path")?.let(tree::text) }
          .map { it.trim().removeSurrounding("\"").removeSurrounding("`") }
          .toList(),
        comments = tree.root.walk()
          .filter { it.kind == "comment" }
          .map { tree.text(it).trim() }
          .filter { it.startsWith("//") }
          .toList(),
      )
    }
  }
}
