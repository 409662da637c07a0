package com.altatix.projectmodel.gradle

/** Android AGP values from an `android { }` block. Null fields were not readable. */
data class GradleAndroid(
    val namespace: String? = null,
    val applicationId: String? = null,
    val debugSuffix: String? = null,
    val productFlavors: Int? = null,
) {
    /**
     * The package a debug build installs under: `applicationId` (or `namespace` when unset) plus the debug
     * build-type suffix. Null when neither package value was readable.
     */
    val debugPackage: String?
        get() = (applicationId ?: namespace)?.let { it + (debugSuffix ?: "") }
}
