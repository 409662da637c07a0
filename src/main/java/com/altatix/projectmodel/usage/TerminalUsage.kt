package com.altatix.projectmodel.usage

import com.altatix.projectmodel.machine.ShellProfiles
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * This shell, right now: the homes your terminal exports and what sits on
 * its PATH.
 */
class TerminalUsage : UsageSource {
    override fun usages(context: UsageContext): List<Usage> {
        val found = mutableListOf<Usage>()

        // measured rank sits below what the project's files declare: the
        // terminal answers for this minute, not for the working tree
        HOMES.forEach { (variable, kind) ->
            val value = context.terminal[variable]?.takeIf { it.isNotBlank() } ?: return@forEach
            // When no shell profile is found setting the variable, file and line stay null.
            val location = ShellProfiles.where(context.home, variable)
            found += Usage(
                kind = kind,
                weight = Usage.TERMINAL,
                why = "your terminal's $variable",
                home = context.resolve(value),
                file = location?.file,
                line = location?.line,
            )
        }

        // A missing PATH gives an empty list. Blank entries are dropped, since Path.of would turn
        // them into paths relative to the working directory.
        val path = context.terminal["PATH"].orEmpty()
            .split(File.pathSeparatorChar).filter { it.isNotBlank() }
        PROGRAMS.forEach { (program, kind) ->
            val candidate = path.asSequence()
                .map { Path.of(it, program) }
                .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
                ?: return@forEach
            // Symlinks are followed so the home is the install, e.g. /opt/jdk/bin/java gives
            // /opt/jdk.
            val real = runCatching { candidate.toRealPath() }.getOrDefault(candidate)
            val home = real.parent?.parent ?: return@forEach
            // a bare /usr/bin program is not a usable install
            if (home.toString() == "/usr" || home.parent == null) return@forEach
            found += Usage(
                kind = kind,
                weight = 19,
                why = "first on your terminal's PATH",
                home = home.toString(),
            )
        }
        return found
    }

    private companion object {
        private val HOMES = listOf(
            "JAVA_HOME" to "jdk",
            "GOROOT" to "go",
        )
        private val PROGRAMS = listOf(
            "java" to "jdk",
            "go" to "go",
            "node" to "node",
            "python3" to "python",
        )
    }
}
