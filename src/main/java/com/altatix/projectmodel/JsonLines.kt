package com.altatix.projectmodel

import tools.jackson.core.JsonToken
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.json.JsonMapper

/**
 * Line positions for JSONC manifests, read with Jackson's own parser: it already walks the text
 * quote- and comment-aware, and [currentTokenLocation] reports lines itself, so the `//` in
 * a URL string or a `*` in a glob is never mistaken for a comment.
 */
object JsonLines {

    /** Comments and trailing commas are normal in a manifest like `deno.jsonc`. */
    val JSONC: JsonMapper = JsonMapper.builder()
        .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA)
        .build()

    /** Line of the first occurrence of [path], or null when the manifest doesn't have it. */
    fun lineOf(text: String, path: List<String>): Int? = occurrences(text, path).firstOrNull()?.first

    /**
     * Every value at [path], in document order, with the line of its property.
     *
     * A scalar value is returned as its text; an object or array value is returned as null.
     *
     * [path] is the full path from the root, one segment per property name.
     *
     * Any parse failure yields an empty list.
     */
    fun occurrences(text: String, path: List<String>): List<Pair<Int, String?>> =
        runCatching {
            JSONC.createParser(text).use { p ->
                val out = mutableListOf<Pair<Int, String?>>()
                // Names of the open containers, so a nested property is matched by its full path.
                val stack = ArrayDeque<String?>()
                var lastName: String? = null
                // Line of the matched property, until its value is seen.
                var fieldLine: Int? = null
                while (true) {
                    // Malformed input throws out of nextToken; end of input returns null.
                    val token = p.nextToken() ?: break
                    when (token) {
                        JsonToken.PROPERTY_NAME -> {
                            lastName = p.currentName()
                            // Nulls pushed for containers inside arrays are dropped, so a path
                            // carries no index: ["a", "b"] matches "b" in every object element of
                            // array "a".
                            if (stack.filterNotNull() + lastName == path) {
                                // Records the property's own line, not its value's line, since the
                                // value may start on a later line.
                                fieldLine = p.currentTokenLocation().lineNr
                            }
                        }
                        JsonToken.START_OBJECT, JsonToken.START_ARRAY -> {
                            // A matched field whose value is a container is recorded without a value.
                            fieldLine?.let { out.add(it to null) }
                            fieldLine = null
                            // Containers inside arrays have no name and are skipped when matching.
                            stack.addLast(lastName)
                            // Cleared so a container opened directly inside an array pushes null
                            // rather than the enclosing property's name.
                            lastName = null
                        }
                        JsonToken.END_OBJECT, JsonToken.END_ARRAY ->
                            stack.removeLastOrNull()
                        else -> {
                            fieldLine?.let { out.add(it to p.string) }
                            fieldLine = null
                            // Cleared after every scalar, so a container that follows a scalar
                            // array element is still pushed as unnamed.
                            lastName = null
                        }
                    }
                }
                out
            }
        }.getOrDefault(emptyList())
}
