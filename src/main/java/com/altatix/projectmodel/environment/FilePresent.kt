package com.altatix.projectmodel.environment

import com.altatix.client.response.CheckResponse
import com.altatix.client.response.FixResponse

/** A required file: present, or missing with [missing]. An optional [fix] is offered when it is missing. */
class FilePresent(
    override val key: String,
    private val title: String,
    private val path: String,
    private val missing: String,
    private val fix: FixResponse?,
    private val impact: String = "blocks",
    override val after: Set<String> = emptySet(),
) : Requirement {

    /**
     * Both outcomes keep the same key, title and impact. Only the status and message differ.
     */
    override suspend fun check(context: RuleContext): CheckResponse =
        if (context.files.exists(path)) {
            CheckResponse(key, title, "ready", impact, "$path is there.", file = path)
        } else {
            // The fix is attached only here, so a present file never offers one.
            CheckResponse(key, title, "missing", impact, missing, fix = fix)
        }
}
