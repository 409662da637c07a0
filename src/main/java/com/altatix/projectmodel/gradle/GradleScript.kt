package com.altatix.projectmodel.gradle

data class GradleScript(
    val plugins: List<GradlePlugin> = emptyList(),
    /** Plugins top-level applies only to the subprojects. */
    val forSubprojects: List<GradlePlugin> = emptyList(),
    /** Plugins top-level applies to all projects. */
    val forAll: List<GradlePlugin> = emptyList(),
    val projects: List<GradleProjectDep> = emptyList(),
    val mainClass: Int? = null,
    val desktop: Int? = null,
    val application: Int? = null,
    /** False when the script couldn't be parsed. */
    val parsed: Boolean = true,
    /** Declared dependencies. */
    val dependencies: List<GradleDependency> = emptyList(),
    /** Dependencies declared for child projects. */
    val childDependencies: List<GradleDependency> = emptyList(),
    /** `tasks.register`/`tasks.create` registrations. */
    val tasks: List<RegisteredTask> = emptyList(),
    /** The `android {}` block. */
    val android: GradleAndroid? = null,
) {
    /** Plugins top-level applies to the subprojects or to all of them. */
    val forChildren: List<GradlePlugin> get() = forSubprojects + forAll

    /** The first plugin resolved to [id], or null when not applied. */
    fun plugin(id: String, aliases: Map<String, String> = emptyMap()): GradlePlugin? =
        plugins.firstOrNull { it.resolved(aliases) == id }

    /** Whether the module runs. */
    fun runs(aliases: Map<String, String> = emptyMap()): Boolean {
        // Any application or mainClass value, whatever its number, marks the module as runnable.
        if (application != null || mainClass != null) return true
        // Plugin ids are resolved through aliases first, so an alias that maps to one of these ids
        // counts.
        if (plugins.any { it.resolved(aliases) in RUNNING_PLUGINS }) return true
        // A dependency whose coordinate starts with that group makes the module runnable;
        // dependencies without a coordinate never count.
        return dependencies.any { it.coordinate?.startsWith(SPRING_BOOT) == true }
    }

    private companion object {
        val RUNNING_PLUGINS = setOf(
            "application",
            "org.springframework.boot",
            "io.ktor.plugin",
            "io.micronaut.application",
            "org.jetbrains.compose",
        )

        /**
         * The trailing colon limits the match to that exact group:
         * "org.springframework.boot:starter" matches, "org.springframework.bootx:a" does not.
         */
        const val SPRING_BOOT = "org.springframework.boot:"
    }
}
