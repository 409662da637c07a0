package com.altatix.projectmodel

/** A manifest that no project owns, and [why]. */
data class Unowned(val manifest: String, val why: String)
