/*
 * Turns Gradle script text into a GradleScript: the path's ".kts" suffix picks the Kotlin or
 * Groovy grammar and reader, SyntaxParser builds the tree, and the matching reader extracts the
 * model. blockAt reparses the same way to find a top-level block's lines.
 */
package com.altatix.projectmodel.gradle

import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.SyntaxTree

object GradleScripts {

    fun parse(path: String, text: String): GradleScript {
        val isKotlin = path.endsWith(".kts")
        // Any parse exception returns early with parsed = false instead of propagating.
        val tree = runCatching { SyntaxParser.parse(grammar(path), text) }.getOrElse { return GradleScript(parsed = false) }
        return read(tree, isKotlin)
    }

    /** Read a script from an already-parsed [tree]. */
    fun read(tree: SyntaxTree, isKotlin: Boolean): GradleScript =
        if (isKotlin) KotlinScriptReader(tree).read() else GroovyScriptReader(tree).read()

    fun grammar(path: String): String = if (path.endsWith(".kts")) "kotlin" else "groovy"

    /** The line range of the top-level block spanning [line], or null. */
    fun blockAt(path: String, text: String, line: Int): IntRange? {
        val tree = runCatching { SyntaxParser.parse(grammar(path), text) }.getOrNull() ?: return null
        return tree.root.children.firstOrNull { !it.isComment() && it.startLine <= line && line <= it.endLine }
            ?.let { it.startLine..it.endLine }
    }

    internal val MAIN_NAMES = setOf("mainClass", "mainClassName")
    internal val REGISTER = setOf("register", "create")
    internal val CHILD_BLOCKS = setOf("subprojects", "allprojects")
    const val CATALOG_PREFIX = "libs.plugins."
    const val PROJECTS = "projects."
}
