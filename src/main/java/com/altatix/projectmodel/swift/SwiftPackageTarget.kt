package com.altatix.projectmodel.swift

/**
 * A target in a package. [kind] is one of `target`, `executableTarget`, `testTarget`,
 * `binaryTarget`, `systemLibrary`, `macro`, `plugin`.
 */
data class SwiftPackageTarget(
    val kind: String,
    val name: String,
    val line: Int,
)
