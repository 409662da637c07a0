package com.altatix.projectmodel

/**
 * A cited reason: the [file] and [line] it points at, if any, and [why].
 */
data class Evidence(val file: String?, val line: Int?, val why: String)
