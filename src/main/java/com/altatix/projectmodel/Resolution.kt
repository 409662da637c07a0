package com.altatix.projectmodel

/**
 * The result of resolving one fact from a chain of sources: [chosen] won (the
 * first source that spoke); [passedOver] lists the later decisions it
 * shadowed, kept as provenance.
 */
data class Resolution<T>(
    val chosen: Decided<T>,
    val passedOver: List<Decided<T>>,
) {
    /**
     * Always the chosen decision's value, which is the chain's fallback when no source spoke;
     * passed-over entries never change it.
     */
    val value: T get() = chosen.value

    /**
     * Passed-over decisions that actually disagree with the chosen value.
     * Passed-over decisions holding the same value are left out.
     */
    val disagreeing: List<Decided<T>> get() = passedOver.filter { it.value != chosen.value }

    /** True when some passed-over source holds a *different* value than the chosen one. */
    val conflicted: Boolean get() = disagreeing.isNotEmpty()
}
