package com.altatix.projectmodel

/** The key of one fact of type [T] in a [FactSheet]. */
data class Key<T>(val name: String) {
    /**
     * Prints as the bare name. Equality compares name only, whatever T is.
     */
    override fun toString(): String = name
}
