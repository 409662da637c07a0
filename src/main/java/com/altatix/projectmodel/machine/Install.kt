package com.altatix.projectmodel.machine

import com.altatix.projectmodel.version.Version

/** One install found on this machine. */
data class Install(
    val kind: String,
    /** Null when the version could not be read. */
    val version: Version?,
    /** Where the install lives. */
    val home: String,
    /** The executable to run. */
    val program: String,
    /** Where it was found. */
    val source: String,
    /** The distribution, for JDKs; null when unknown. */
    val vendor: String? = null,
    /** Early access. */
    val preRelease: Boolean = false,
    val own: Boolean = false,
) {
    /**
     * Values for [kind]. Each finder reports one of them; [JdkFinder] reports JDK.
     */
    companion object {
        const val JDK = "jdk"
        const val NODE = "node"
        const val PYTHON = "python"
        const val RUST = "rust"
        const val GO = "go"
    }
}
