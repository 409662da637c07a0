package com.altatix.projectmodel.gradle

import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/** Reads a Gradle version catalog (TOML) via jackson-dataformat-toml. */
object GradleVersionCatalog {

    private val TOML = TomlMapper.builder().build()

    /** library alias -> (module, inline version) for the given catalog text. */
    fun libraries(text: String): Map<String, CatalogLibrary> {
        val root = TOML.readTree(text)
        val versions = root["versions"]
        val libs = root["libraries"] ?: return emptyMap()
        return libs.propertyNames().mapNotNull { alias ->
            val dep = libs[alias]
            // A string entry needs at least "group:artifact"; a third part is the version, so
            // "a:b:1.0" gives module "a:b" and version "1.0", while "a:b" gives no version.
            val lib: CatalogLibrary? = if (dep.isString) {
                // Shorthand: alias = "group:artifact:version"
                val parts = dep.asString().split(':')
                if (parts.size >= 2) CatalogLibrary(parts[0] + ":" + parts[1], parts.getOrNull(2)) else null
            } else {
                val module = dep.string("module")
                    ?: dep.string("group")?.let { g -> dep.string("name")?.let { n -> "$g:$n" } }
                // The version is either an inline string or a table whose "ref" is looked up in
                // [versions]; an unknown ref or any other form leaves it null.
                val inline = when {
                    dep["version"] == null -> null
                    dep["version"].isString -> dep["version"].asString()
                    else -> dep["version"].string("ref")?.let { versions?.get(it)?.asString() }
                }
                if (module != null) CatalogLibrary(module, inline) else null
            }
            // Entries without a resolvable module are skipped.
            lib?.let { alias to it }
        }.toMap()
    }

    /** plugin alias -> plugin id for a `[plugins]` section, or empty when absent/unparseable. */
    fun plugins(text: String?): Map<String, String> {
        if (text == null) return emptyMap()
        // Unparseable text yields an empty map rather than throwing, unlike [libraries].
        val root = runCatching { TOML.readTree(text) }.getOrNull() ?: return emptyMap()
        val catalogPlugins = root["plugins"] ?: return emptyMap()
        return catalogPlugins.properties().mapNotNull { entry ->
            val value = entry.value
            val id = if (value.isObject) value["id"]?.asString() else value.asString()?.substringBefore(':')
            // Keys get `-` and `_` turned into `.` but keep their case; blank ids are dropped.
            id?.takeIf { it.isNotBlank() }?.let { entry.key.replace('-', '.').replace('_', '.') to it }
        }.toMap()
    }

    /** Like [libraries], but returns an empty map instead of failing on unreadable input. */
    fun librariesOrEmpty(text: String?): Map<String, CatalogLibrary> =
        text?.let { runCatching { libraries(it) }.getOrNull() } ?: emptyMap()

    /** Catalog accessor for an alias: lowercased, `-`/`_` become `.`. */
    fun accessor(alias: String): String = alias.lowercase().replace('-', '.').replace('_', '.')

    /** Accessor rules applied: `libs.<accessor(alias)>` -> library. */
    fun byAccessor(libraries: Map<String, CatalogLibrary>): Map<String, CatalogLibrary> =
        libraries.entries.associate { (alias, lib) -> "libs." + accessor(alias) to lib }

    private fun JsonNode?.string(field: String): String? = this?.get(field)?.takeIf { it.isString }?.asString()
}
