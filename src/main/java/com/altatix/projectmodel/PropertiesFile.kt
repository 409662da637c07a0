package com.altatix.projectmodel

import com.altatix.sourceparser.SyntaxParser
import java.io.StringReader
import java.util.Properties

/**
 * Reads java-properties files.
 */
public object PropertiesFile {

    /** The packagings a distribution url may end in. */
    private val PACKAGINGS = listOf("-bin.zip", "-all.zip", "-bin.tar.gz")

    /** The value of [key], with surrounding whitespace trimmed; empty reads as null. */
    public fun value(text: String, key: String): String? =
        runCatching { Properties().apply { load(StringReader(text)) }.getProperty(key) }
            .getOrNull()?.trim()?.ifEmpty { null }

    /** The value of [key] with surrounding double quotes removed; empty reads as null. */
    public fun unquoted(text: String, key: String): String? =
        this.value(text, key)?.removeSurrounding("\"")?.ifEmpty { null }

    /** The line [key]'s property sits on. */
    public fun lineOf(text: String, key: String): Int? =
        this.keys(text).find { it.first == key }?.second

    /** Every key the file sets, with the line each sits on. */
    public fun keys(text: String): List<Pair<String, Int>> =
        runCatching {
            // A key set twice appears twice here, so lineOf gives its first line, while value,
            // through Properties, returns the last value set.
            val tree = SyntaxParser.parse("properties", text)
            tree.root.children.filter { it.kind == "property" }.mapNotNull {
                val key = it.child("key") ?: return@mapNotNull null
                // Lines come from the syntax tree because Properties keeps no positions.
                tree.text(key).trim() to it.startLine
            }
        }.getOrElse { emptyList() }

    /**
     * The version inside the `distributionUrl` whose file name starts with [prefix]
     * and ends in a known packaging, e.g. `gradle-8.7-bin.zip`. A version that does
     * not start with a digit reads as null.
     */
    public fun distribution(text: String, prefix: String): String? {
        val name = this.value(text, "distributionUrl")?.substringAfterLast('/') ?: return null
        if (!name.startsWith(prefix)) return null
        val packaging = PACKAGINGS.find(name::endsWith) ?: return null
        // The prefix must include the dash: "gradle-8.7-bin.zip" with "gradle-" gives "8.7", but
        // with "gradle" the rest is "-8.7", which reads as null.
        val version = name.removePrefix(prefix).removeSuffix(packaging)
        return version.takeIf { it.isNotEmpty() && it.first().isDigit() }
    }
}
