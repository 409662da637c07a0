/*
 * Maps each Node lockfile name to its manager, with both bun names mapping to `bun`; `manager`
 * returns null for names not in the list.
 */
package com.altatix.projectmodel.node

/**
 * The lockfile names and the manager each one belongs to.
 */
public object NodeLockfiles {
    public val ALL: List<Pair<String, String>> =
        listOf(
            "pnpm-lock.yaml" to "pnpm",
            "yarn.lock" to "yarn",
            "bun.lock" to "bun",
            "bun.lockb" to "bun",
            "package-lock.json" to "npm",
        )

    public val NAMES: Set<String> = ALL.map { it.first }.toSet()

    public fun manager(file: String): String? = ALL.firstOrNull { it.first == file }?.second
}
