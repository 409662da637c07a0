package com.altatix.projectmodel

/**
 * Adapts a pre-extracted [fact] to the [Resolver] contract.
 */
class FactResolver<T>(private val fact: Decided<T>?) : Resolver<T> {
    // `dir` is required by the Resolver signature but unused: the fact is already resolved.
    override fun candidates(dir: String, files: FolderView): List<Decided<T>> = listOfNotNull(fact)
}
