package com.altatix.projectmodel

/**
 * Vendored, generated, and build-output folders whose contents are skipped.
 */
object SkippedFolders {
    /**
     * Names match whole path segments exactly and case-sensitively, so "build/x" is skipped but
     * "builds/x" is not.
     */
    val NAMES: Set<String> = setOf(
        "node_modules", "vendor", ".venv", "venv", ".tox", "site-packages", "__pycache__", ".yarn", "Pods",
        "target", "build", "dist", "out", ".gradle",
        ".next", ".nuxt", ".turbo", ".svelte-kit",
        ".build", "DerivedData", ".swiftpm",
        ".git", ".idea",
    )

    /** True when any folder on the path (not the final name) is a skipped folder. */
    fun skipped(path: String): Boolean =
        path.split('/').dropLast(1).any(NAMES::contains)
}
