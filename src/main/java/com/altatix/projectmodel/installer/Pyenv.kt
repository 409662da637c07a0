package com.altatix.projectmodel.installer

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.environment.Fixes

/** Python through pyenv. */
class Pyenv : Installer {
    override val name = "pyenv"
    override val source = "pyenv"

    override fun installs(kind: String) = kind == "python"

    override fun present(context: InstallerContext): Boolean =
        context.machine.program("pyenv") != null

    override fun named(context: InstallerContext): String? = context.nearest(".python-version")

    /**
     * Returns null when there is neither a .python-version nor a version, so no fix is offered
     * then. "-s" skips a version that is already installed, so running this twice does no harm.
     */
    override fun fix(context: InstallerContext, kind: String, line: String?): FixResponse? {
        val manifest = named(context)
        return when {
            // The project's own .python-version names what was meant.
            manifest != null -> Fixes.command(
                context.label(line, name), manifest, "pyenv", "install", "-s"
            )
            // No manifest but a version: install that one in the project folder.
            line != null -> Fixes.command(
                context.label(line, name), context.dir, "pyenv", "install", "-s", line
            )
            else -> null
        }
    }
}
