package com.altatix.projectmodel

/**
 * An open set of facts, keyed by [Key]. Adding a fact is adding an entry.
 */
class FactSheet private constructor(private val facts: Map<Key<*>, Decided<*>>) {

    // The one place this cast is made. `with` only ever stores a Decided<T> under a Key<T>.
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: Key<T>): Decided<T>? = facts[key] as Decided<T>?

    /**
     * Set [key] to [value]; a null [value] leaves the sheet unchanged.
     */
    fun <T> with(key: Key<T>, value: Decided<T>?): FactSheet =
        if (value == null) this else FactSheet(facts + (key to value))

    /** Right-biased union, so a resolver layered later can override an earlier one. */
    operator fun plus(other: FactSheet): FactSheet =
        if (other.facts.isEmpty()) this else FactSheet(facts + other.facts)

    /**
     * Every key this sheet carries.
     */
    val keys: Set<Key<*>>
        get() = facts.keys

    /**
     * Equal when both carry the same keys with equal Decided values, evidence included, however
     * the sheets were built.
     */
    override fun equals(other: Any?): Boolean = other is FactSheet && other.facts == facts

    override fun hashCode(): Int = facts.hashCode()

    /**
     * Prints values only, so sheets differing just in evidence look identical here.
     */
    override fun toString(): String =
        facts.entries.joinToString(", ", "{", "}") { (k, d) -> "$k=${d.value}" }

    companion object {
        val EMPTY: FactSheet = FactSheet(emptyMap())
    }
}
