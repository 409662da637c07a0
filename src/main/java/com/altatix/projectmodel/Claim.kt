package com.altatix.projectmodel

/**
 * Which folders one project owns. Set [excludes] to carve a claimed path back out.
 */
data class Claim(val members: List<String>, val excludes: List<String> = emptyList())
