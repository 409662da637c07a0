package com.altatix.projectmodel.machine

import java.nio.file.Files
import java.nio.file.Path

/** Where the user's shell profiles set a variable. */
object ShellProfiles {

    /** A profile file, shown as `~/…`, and the line in it. */
    data class Place(val file: String, val line: Int) {
        override fun toString(): String = "$file line $line"
    }

    /** The usual bash, zsh and fish profiles, relative to the home folder. */
    private val PROFILES = listOf(
        ".zshenv", ".zprofile", ".zshrc", ".zlogin",
        ".bash_profile", ".bash_login", ".profile", ".bashrc",
        ".config/fish/config.fish",
    )

    /** The first profile that sets [variable] (`export X=…`, `X=…`, fish's `set -x X …`), at its last such line. */
    fun where(home: Path, variable: String): Place? {
        // Escaped, so the variable name is matched literally.
        val name = Regex.escape(variable)
        // Matches `export X=`, `X=`, or fish `set -gx X …` (at least one flag). `X = …` with
        // spaces does not match.
        val sets = Regex("""^\s*(?:(?:export\s+)?$name=|set\s+(?:-[-\w]+\s+)+$name(?:\s|$))""")
        return PROFILES.firstNotNullOfOrNull { profile ->
            val lines = runCatching { Files.readAllLines(home.resolve(profile)) }.getOrNull() ?: return@firstNotNullOfOrNull null
            // The last assignment in a file is the one that takes effect.
            val index = lines.indexOfLast { sets.containsMatchIn(it) }
            // indexOfLast is 0-based; lines are shown 1-based.
            if (index < 0) null else Place("~/$profile", index + 1)
        }
    }
}
