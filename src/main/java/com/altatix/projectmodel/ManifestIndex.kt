package com.altatix.projectmodel

/**
 * Manifest paths grouped by file name, and stable near-first order for each requested name.
 */
internal class ManifestIndex(files: List<String>) {
    /**
     * Skipped folders are dropped before grouping, so no requested name can return them.
     */
    private val byName: Map<String, List<String>> = files.asSequence()
        .filterNot(SkippedFolders::skipped)
        .groupBy { it.substringAfterLast('/') }

    fun named(names: Set<String>): List<String> =
        names.flatMap { byName[it].orEmpty() }.sortedWith(NEAREST_FIRST)

    companion object {
        // Shallower paths come first, then alphabetical: "a.json" (0 slashes) precedes "x/a.json"
        // (1 slash).
        val NEAREST_FIRST: Comparator<String> =
            compareBy<String> { path -> path.count { it == '/' } }.thenBy { it }
    }
}
