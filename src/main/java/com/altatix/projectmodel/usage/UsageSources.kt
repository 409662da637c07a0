package com.altatix.projectmodel.usage

/**
 * Which usage sources to read, [DEFAULT] unless given. A source that fails reads as empty.
 */
class UsageSources(private val sources: List<UsageSource> = DEFAULT) {
    /**
     * Claims keep source order. A failing source drops only its own claims.
     */
    fun read(context: UsageContext): List<Usage> =
        sources.flatMap { runCatching { it.usages(context) }.getOrDefault(emptyList()) }

    companion object {
        val DEFAULT: List<UsageSource> = listOf(
            GradleJavaHome(),
            IntelliJSettings(),
            VsCodeSettings(),
            ProjectVersionFiles(),
            TerminalUsage(),
            ManagerDefaults(),
        )
    }
}
