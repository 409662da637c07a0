package com.altatix.projectmodel.version

/** "Any patch of this major.minor": `3.12` admits `3.12.0`, `3.12.4`, but not `3.13.0`. */
class SameLine(private val line: Version) : VersionRange {

    override val text: String = line.toString()

    /**
     * Missing parts compare as zero, so `3.12` acts as `3.12.0`.
     */
    override val floor: Version = line

    override fun admits(version: Version): Boolean = version.startsWith(line)
}
