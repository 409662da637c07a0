package com.altatix.projectmodel.environment

import com.altatix.client.response.CheckResponse

/**
 * One thing a project needs in place, checked against a [RuleContext].
 */
interface Requirement {
    /**
     * Other requirements name this in their [after] to wait on it.
     */
    val key: String

    suspend fun check(context: RuleContext): CheckResponse?

    /**
     * The keys of the requirements that must have answered before this one runs.
     */
    val after: Set<String> get() = emptySet()
}
