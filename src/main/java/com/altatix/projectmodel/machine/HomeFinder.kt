package com.altatix.projectmodel.machine

/**
 * An [InstallFinder] that looks in a list of [Location]s: every candidate of every location is read in
 * order, and the first install read for a home is the one kept.
 */
abstract class HomeFinder(override val kind: String) : InstallFinder {

    /** Where installs of this kind are kept, in the order they are tried. */
    abstract fun locations(context: FinderContext): List<Location>

    /** The install at [candidate], or null when there is none. */
    abstract suspend fun read(candidate: Candidate, context: FinderContext): Install?

    override suspend fun find(context: FinderContext): List<Install> {
        // Insertion order keeps locations in the order tried. putIfAbsent keeps the earliest
        // install per home, so a later location never replaces it.
        val found = LinkedHashMap<String, Install>()
        for (location in locations(context))
            for (candidate in location.candidates(context))
                read(candidate, context)?.let { found.putIfAbsent(it.home, it) }
        return found.values.toList()
    }
}
