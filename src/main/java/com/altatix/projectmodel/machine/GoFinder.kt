package com.altatix.projectmodel.machine

import com.altatix.projectmodel.version.Version

/** Finds Go installations. */
class GoFinder : HomeFinder("go") {

    /**
     * EARLY matches a digit, rc or beta, then a digit: go1.21rc2 and go1.22beta1 match, go1.21.0
     * does not.
     */
    private companion object {
        /** A release candidate or beta version, such as go1.21rc2. */
        val EARLY = Regex("""\d(rc|beta)\d""")
    }

    override fun locations(context: FinderContext): List<Location> {
        val managers = context.managers
        return listOf(
            // Homebrew's libexec is the real root; its bin only symlinks it.
            Cellar({ it == "go" || it.startsWith("go@") }, inner = "libexec"),
            // go.dev's installer always lands in /usr/local.
            KnownFolders("go.dev's installer") { listOf(it.system("usr/local/go")) },
            // Go versions installed side by side in ~/sdk.
            VersionFolders("~/sdk", named = false, keep = { it.startsWith("go") }) { it.home.resolve("sdk") },
            // Toolchains Go fetched itself, kept in the module cache under golang.org.
            VersionFolders("fetched by Go", named = false, keep = { it.startsWith("toolchain@") }) {
                managers.goModules.resolve("golang.org")
            },
            VersionFolders("asdf", "go", false) { managers.asdf.resolve("installs/golang") },
            VersionFolders("mise", named = false) { managers.mise.resolve("installs/go") },
            VersionFolders("goenv", named = false) { managers.goenv.resolve("versions") },
            VersionFolders("gvm", named = false) { it.home.resolve(".gvm/gos") },
            // Then GOROOT and whatever go is on PATH.
            HomeVariable("GOROOT"),
            OnPath("go"),
        )
    }

    override suspend fun read(candidate: Candidate, context: FinderContext): Install? {
        // Without an executable bin/go the folder is not taken as a Go install.
        val go = context.runnable(candidate.home.resolve("bin/go")) ?: return null
        // A release build has a VERSION file at its root; its first line names the version.
        val said = context.text(candidate.home.resolve("VERSION"))?.lineSequence()?.firstOrNull()
        // The probe runs go version only when no VERSION line was read. Pre-release comes only
        // from that line, so a probed version is never marked pre-release. Home is the resolved
        // link target.
        return Install(
            version = said?.let(Version::parse) ?: context.probe.version(go, listOf("version")),
            kind = kind,
            home = context.real(candidate.home).toString(),
            program = go.toString(),
            source = candidate.source,
            preRelease = said?.let { EARLY.containsMatchIn(it) } == true,
        )
    }
}
