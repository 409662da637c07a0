/*
 * Holds a url, an optional version and a line number as one value.
 */
package com.altatix.projectmodel.swift

/**
 * Being a data class, instances with equal fields compare and hash equal.
 */
data class SwiftPackageDependency(
    val url: String,
    val version: String?,
    val line: Int,
)
