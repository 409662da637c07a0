/*
 * Picks a fix for a tool kind by asking the installers, best ranked first, and taking the first
 * non-null answer.
 */
package com.altatix.projectmodel.installer

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.environment.RuleContext
import com.altatix.projectmodel.version.Version

class Installers(private val all: List<Installer> = DEFAULT) {

    suspend fun fix(context: RuleContext, kind: String, label: String, floor: Version?): FixResponse? {
        val installs = context.installs(kind)
        val on = InstallerContext(
            dir = context.project.dir,
            files = context.files,
            machine = context.machine,
            installs = installs,
            label = label,
            terminal = context.terminal()
        )
        val line = floor?.let { line(kind, it) }
        return all
            .filter { it.installs(kind) && it.present(on) }
            .sortedWith(
                compareByDescending<Installer> { it.named(on) != null }
                    .thenByDescending { installer -> installs.count { it.source == installer.source } }
            )
            .firstNotNullOfOrNull { installer -> installer.fix(on, kind, line) }
            ?: (all.lastOrNull { it is Homebrew && it.installs(kind) }?.fix(on, kind, line))
    }

    /**
     * jdk and node keep only the major part; other kinds keep the first two parts of the floor.
     */
    private fun line(kind: String, floor: Version): String =
        if (kind == "jdk" || kind == "node") floor.major.toString()
        else Version(floor.parts.take(2)).toString()

    companion object {
        val DEFAULT = listOf<Installer>(
            Sdkman(),
            Mise(),
            Asdf(),
            Nvm(),
            Fnm(),
            Volta(),
            UvPython(),
            Pyenv(),
            Homebrew()
        )
    }
}
