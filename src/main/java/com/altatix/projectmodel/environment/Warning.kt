/*
 * Wraps a fixed advisory as a Requirement whose check ignores the context and always reports the
 * given text and optional location as mismatched, with impact "weakens".
 */
package com.altatix.projectmodel.environment

import com.altatix.client.response.CheckResponse

class Warning(
    override val key: String,
    private val title: String,
    private val sentence: String,
    private val file: String? = null,
    private val line: Int? = null,
) : Requirement {
    override suspend fun check(context: RuleContext): CheckResponse =
        CheckResponse(
            key = key,
            title = title,
            status = "mismatched",
            impact = "weakens",
            sentence = sentence,
            file = file,
            line = line,
        )
}
