package com.altatix.projectmodel.python

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.environment.RuleContext
import com.altatix.projectmodel.installer.Asdf
import com.altatix.projectmodel.installer.Installer
import com.altatix.projectmodel.installer.InstallerContext
import com.altatix.projectmodel.installer.Installers
import com.altatix.projectmodel.installer.Mise
import com.altatix.projectmodel.installer.Pyenv
import com.altatix.projectmodel.installer.UvPython
import com.altatix.projectmodel.python.manager.PythonManager
import com.altatix.projectmodel.version.Version
import com.altatix.projectmodel.version.VersionRange

/**
 * Builds the fix that installs the Python a project asks for.
 */
object PythonInstallFix {

    suspend fun of(
        context: RuleContext,
        manager: PythonManager,
        asked: Decided<VersionRange>?,
    ): FixResponse? {
        // A range without a floor is read as a single version from its text. With nothing asked,
        // both floor and want stay null.
        val floor = asked?.value?.let { range ->
            range.floor ?: Version.parse(range.text)
        }
        // Installers are asked for the major.minor line only.
        val want = floor?.let {
            // Only the first two parts are kept, so a floor of 3.12.4 asks the installer for 3.12.
            Version(it.parts.take(2)).toString()
        }
        val machine = InstallerContext(
            dir = context.project.dir,
            files = context.files,
            machine = context.machine,
            installs = context.installs("python"),
            label = "Python",
            terminal = context.terminal(),
        )

        // A uv project installs its Python through uv.
        val uv = UvPython()
        // A uv project returns here, before any pin file is consulted.
        if (manager.id == "uv") {
            return uv.fix(machine, "python", want)
        }

        // The pin file names the manager that should install the interpreter. Apart from mise
        // for its own files, a manager that is not present does not decide it.
        val pinned: Installer? = when (asked?.evidence?.file?.substringAfterLast('/')) {
            ".python-version" -> PYENV.takeIf { it.present(machine) }
            ".mise.toml", "mise.toml" -> MISE
            ".tool-versions" ->
                ASDF.takeIf { it.present(machine) } ?: MISE.takeIf { it.present(machine) }
            else -> null
        }
        // A usable pin file decides before a uv that merely happens to be present.
        if (pinned != null) {
            return pinned.fix(machine, "python", want)
        }

        if (uv.present(machine)) {
            return uv.fix(machine, "python", want)
        }

        // The general installers get the full floor, not the major.minor line.
        return Installers().fix(context, "python", "Python", floor)
    }

    private val MISE = Mise()
    private val ASDF = Asdf()
    private val PYENV = Pyenv()
}
