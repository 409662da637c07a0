package com.altatix.projectmodel

import com.altatix.projectmodel.go.GoEcosystem
import com.altatix.projectmodel.node.NodeEcosystem
import com.altatix.projectmodel.rust.CargoEcosystem

/**
 * The registered ecosystems. [all] stays sorted by [Ecosystem.rank]; [of] looks
 * one up by its id.
 */
class Ecosystems(all: List<Ecosystem>) {
    /**
     * sortedBy is stable, so readers with equal rank keep the order they were passed in.
     */
    val all: List<Ecosystem> = all.sortedBy { it.rank }
    private val byId = all.associateBy { it.id }

    /**
     * Throws NoSuchElementException for an unregistered id.
     */
    fun of(id: String): Ecosystem = byId.getValue(id)

    companion object {
        /** The default set. */
        fun default(): Ecosystems = Ecosystems(listOf(CargoEcosystem(), GoEcosystem(), NodeEcosystem()))
    }
}
