/*
 * A version range with a floor and no upper limit, which admits the floor itself.
 */
package com.altatix.projectmodel.version

/** At least [minimum], nothing capped. */
internal class AtLeast(private val minimum: Version) : VersionRange {
	override val text = "$minimum or newer"
	override val floor = minimum
	override fun admits(version: Version) = version >= minimum
}
