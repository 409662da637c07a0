package com.altatix.projectmodel

/**
 * One kind of source for a fact. A resolver answers one narrow question with a
 * list of candidate [Decided]s, or empty when it has nothing to say for this
 * module.
 */
interface Resolver<T> {
    /**
     * List order matters: the chain takes the very first candidate returned.
     */
    fun candidates(dir: String, files: FolderView): List<Decided<T>>
}
