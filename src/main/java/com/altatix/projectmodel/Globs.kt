package com.altatix.projectmodel

// Folder ownership by glob: a `Claim` says "which folders", and an exclusion carves
// a path back out.
class Globs {
    // Compiled matchers, cached per pattern. `getPathMatcher` throws for a malformed
    // pattern, so compile only inside `runCatching`: a bad pattern matches nothing.
    private val compiled = java.util.concurrent.ConcurrentHashMap<String, java.nio.file.PathMatcher>()

    fun matches(pattern: String, folder: String): Boolean {
        val want = normal(pattern)
        val dir = normal(folder)
        // With no wildcard a pattern names one folder, which is an equality question
        // and does not need a matcher.
        if (want.none { it in WILDCARDS }) return want == dir
        val matcher = compiled.getOrPut(want) {
            runCatching { java.nio.file.FileSystems.getDefault().getPathMatcher("glob:$want") }
                .getOrElse { NOTHING }
        }
        // `glob:` matches whole paths, so `services` against `services/account` is a miss.
        return matcher.matches(java.nio.file.Path.of(dir))
    }

    /**
     * True when a member pattern of [claim] matches [folder] and no exclude does.
     */
    fun owns(claim: Claim, folder: String): Boolean =
        claim.members.any { matches(it, folder) } &&
            claim.excludes.none { matches(it, folder) }

    /**
     * Example: " ./services/ " becomes "services", and "" or "./" becomes ".", the root.
     */
    private fun normal(path: String): String =
        path.trim().removePrefix("./").trimEnd('/').ifEmpty { "." }

    private companion object {
        // A matcher that matches nothing, for a pattern that will not compile.
        val NOTHING: java.nio.file.PathMatcher = java.nio.file.PathMatcher { false }
        /**
         * Any of these sends a pattern to the glob matcher; "[" and "{" open character classes and
         * alternations.
         */
        const val WILDCARDS = "*?[{"
    }
}
