/*
 * Pairs each owner mapping with the conflicts left without an owner.
 */
package com.altatix.projectmodel

data class Owned(
    val owners: Map<String, String>,
    val conflicts: List<Unowned>,
)
