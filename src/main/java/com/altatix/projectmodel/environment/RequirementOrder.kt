package com.altatix.projectmodel.environment

/**
 * The order requirements answer in: each one after the requirements named in its [Requirement.after], otherwise in the
 * order given. Keys no requirement has are ignored; requirements that wait on each other are an error.
 */
object RequirementOrder {
    fun sort(requirements: List<Requirement>): List<Requirement> {
        val keys = requirements.map { it.key }.toSet()
        // Keys no requirement has are dropped here, or they would never clear and would block
        // forever.
        val waiting = requirements.associate { requirement ->
            requirement.key to requirement.after.filter { it in keys }.toMutableSet()
        }

        val pending = requirements.toMutableList()
        val ordered = ArrayList<Requirement>(requirements.size)
        while (pending.isNotEmpty()) {
            // The earliest pending requirement with nothing left to wait on goes next. For A after
            // B, then B, then C, the order is B, A, C.
            val next = pending.firstOrNull { waiting.getValue(it.key).isEmpty() }
                ?: error("Requirements wait on each other: ${pending.map { it.key }}")

            pending.remove(next)
            ordered.add(next)
            waiting.values.forEach { it.remove(next.key) }
        }
        return ordered
    }
}
