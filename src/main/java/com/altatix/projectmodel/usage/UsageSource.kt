package com.altatix.projectmodel.usage

/** A place to read usage claims from. */
fun interface UsageSource {
    /**
     * If this throws, UsageSources reads it as no claims.
     */
    fun usages(context: UsageContext): List<Usage>
}
