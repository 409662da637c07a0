package com.altatix.projectmodel

/**
 * A [value] and the [evidence] it rests on.
 */
data class Decided<T>(val value: T, val evidence: Evidence)
