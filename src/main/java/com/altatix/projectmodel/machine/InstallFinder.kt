package com.altatix.projectmodel.machine

/**
 * Finds installs of one kind.
 */
interface InstallFinder {
    /** One of the [Install] constants. */
    val kind: String

    /** Lists what is installed. */
    suspend fun find(context: FinderContext): List<Install>
}
