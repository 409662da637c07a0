package com.altatix.projectmodel

/**
 * An ordered list of [Resolver]s with a terminal fallback. Resolution walks the
 * sources in order and the first candidate wins; the fallback applies when no
 * source yields one.
 */
class ResolverChain<T>(
    private val sources: List<Resolver<T>>,
    private val fallback: Decided<T>,
) {
    fun resolve(dir: String, files: FolderView): Resolution<T> {
        // Every source is asked, not just until one answers, so shadowed decisions survive as
        // provenance.
        val all = sources.flatMap { it.candidates(dir, files) }
        val chosen = all.firstOrNull() ?: fallback
        return Resolution(chosen, all.drop(1))
    }
}
