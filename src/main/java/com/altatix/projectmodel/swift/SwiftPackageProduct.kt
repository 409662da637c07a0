package com.altatix.projectmodel.swift

/** A `.library` / `.executable` / `.plugin` product in a manifest. [kind] is `library`, `executable`, or `plugin`. */
data class SwiftPackageProduct(
    val kind: String,
    val name: String,
    val targets: List<String>,
    val line: Int,
)
