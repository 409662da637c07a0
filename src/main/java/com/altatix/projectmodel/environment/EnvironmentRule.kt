package com.altatix.projectmodel.environment

import com.altatix.client.response.CheckResponse
import com.altatix.client.response.EnvironmentResponse

/** Understands the environment of some kinds of project. */
interface EnvironmentRule {
    /** The project kinds this rule reads. */
    val kinds: Set<String>

    /**
     * The facets, choice and checks of one project whose kind is in [kinds], read from [context].
     */
    suspend fun read(context: RuleContext): EnvironmentResponse

    /** Checks [requirements] in [RequirementOrder]; a requirement with nothing to say gives no check. */
    suspend fun checks(context: RuleContext, requirements: List<Requirement>): List<CheckResponse> =
        RequirementOrder.sort(requirements).mapNotNull { it.check(context) }
}
