package com.altatix.projectmodel.gradle

/** A plugin from `plugins { }` or `build-logic/` convention bodies, declared raw or via the catalog. */
data class GradlePlugin(
    val id: String,
    val line: Int,
    /** When true, [id] is a catalog alias, not the plugin id. */
    val alias: Boolean = false,
) {
    /** The literal plugin id, resolving a `[plugins]` catalog alias through [aliases] (alias to id). */
    fun resolved(aliases: Map<String, String>): String? = if (alias) aliases[id] else id
}
