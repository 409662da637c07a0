package com.altatix.projectmodel.environment

import com.altatix.client.response.CheckResponse
import com.altatix.projectmodel.machine.ShellProfiles
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * The home your terminal sets for one tool, checked against what is there.
 *
 * A home that no longer holds the tool's program is reported. For GOROOT, a home
 * that differs from the install of the go first on the terminal's PATH is
 * reported too, since go would then mix one version's tools with another's
 * standard library.
 */
class TerminalHome(
    override val key: String,
    /** The home variable this rule is about. */
    private val variable: String,
    /** What it should name, in plain words. */
    private val label: String,
    /** The command expected in the home's bin folder. */
    private val program: String,
    /** Who uses it, in plain words. */
    private val users: String,
) : Requirement {

    override suspend fun check(context: RuleContext): CheckResponse? {
        // Nothing to check when the terminal does not set the variable.
        val terminal = context.terminal()
        // A blank value counts as unset, so an empty path is never checked.
        val printed = terminal[variable]?.takeIf { it.isNotBlank() } ?: return null

        val home = Path.of(printed)
        // Empty when no shell profile is found that sets the variable.
        val shells = ShellProfiles.where(context.machine.home, variable)
            ?.let { " (set in $it)" }
            .orEmpty()

        // With GOROOT=/usr/local/go and program "go", this checks /usr/local/go/bin/go. A file
        // that is absent or not executable both count as missing.
        if (!Files.isExecutable(home.resolve("bin/$program"))) {
            return CheckResponse(
                key = key,
                title = "Your terminal's $variable",
                status = "mismatched",
                impact = "weakens",
                sentence =
                "Your terminal's $variable is $printed$shells, and there is no $label " +
                    "there any more, so $users in a terminal fail. Builds here do not use it.",
            )
        }

        // What follows is only about GOROOT.
        if (variable != "GOROOT") return null

        // Compare resolved paths, not spellings.
        val onPath = terminal["PATH"].orEmpty()
            .split(File.pathSeparatorChar)
            .filter { it.isNotBlank() }
            .map { Path.of(it, program) }
            .firstOrNull { Files.isExecutable(it) }
            ?: return null
        // Symlinks are followed: /usr/local/bin/go linking to /opt/go/bin/go gives /opt/go. If
        // resolving fails or there is no grandparent folder, the check is skipped.
        val resolved = runCatching { onPath.toRealPath().parent.parent }.getOrNull() ?: return null
        // A home that cannot be resolved is compared as printed.
        val claimed = runCatching { home.toRealPath() }.getOrDefault(home)
        if (claimed == resolved) return null

        return CheckResponse(
            key = key,
            title = "Your terminal's GOROOT",
            status = "mismatched",
            impact = "weakens",
            sentence =
            "Your terminal's GOROOT is $printed$shells, but the go first on its PATH is the " +
                "one in $resolved, so go mixes one version's tools with another's standard library. " +
                "Unset GOROOT: go finds its own.",
        )
    }
}
