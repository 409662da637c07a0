package com.altatix.projectmodel

data class ManifestRead(
    /** Manifest path relative to the project root. */
    val manifest: String,
    val ecosystem: String,
    val name: String?,
    val project: Boolean,
    val claim: Claim?,
    val facts: FactSheet = FactSheet.EMPTY,
) {
    /**
     * A body property, so it is left out of equals, hashCode and copy.
     */
    val dir: String get() = ProjectFiles.parent(manifest)
}
