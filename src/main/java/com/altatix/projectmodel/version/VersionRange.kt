package com.altatix.projectmodel.version

/**
 * A range of acceptable versions, in the syntax native to its ecosystem (a Gradle
 * requirement, an npm semver range, a Python specifier set).
 */
interface VersionRange {

    /** The range exactly as written, for reporting. */
    val text: String

    /** The lower edge of the range, if it has one. */
    val floor: Version?
        get() = null

    /** Whether [version] falls inside the range. */
    fun admits(version: Version): Boolean

    /** The newest of [versions] the range admits. */
    fun best(versions: List<Version>): Version? = versions.filter(::admits).maxOrNull()
}
