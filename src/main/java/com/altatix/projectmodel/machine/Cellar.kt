package com.altatix.projectmodel.machine

import com.altatix.projectmodel.version.Version

/**
 * A Homebrew Cellar: the formula's versions under cellar/<formula>/<version>, each with the install inside
 * (`inner`), or the version folder itself. A formula can come in several names (go and go@1.21), so the
 * caller says which names match.
 */
class Cellar(
    private val formula: (String) -> Boolean,
    private val inner: String = "",
) : Location {

    private companion object {
        /**
         * Relative to the filesystem root: the Apple Silicon, Intel macOS and Linuxbrew prefixes.
         * Roots that are absent simply list no folders.
         */
        val ROOTS = listOf("opt/homebrew/Cellar", "usr/local/Cellar", "home/linuxbrew/.linuxbrew/Cellar")
    }

    override fun candidates(context: FinderContext): List<Candidate> =
        ROOTS.map(context::system)
            .flatMap { root -> context.folders(root).filter { formula(it.fileName.toString()) } }
            .flatMap(context::folders)
            .map { version ->
                Candidate(
                    if (inner.isEmpty()) version else version.resolve(inner),
                    "Homebrew",
                    Version.parse(version.fileName.toString()),
                )
            }
}
