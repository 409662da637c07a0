/*
 * Offers Node installs through Volta when the volta program is found, as a volta install command
 * run in the project folder.
 */
package com.altatix.projectmodel.installer

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.environment.Fixes

/** Node through Volta, which pins it in a package.json's "volta" section. */
class Volta : Installer {
    override val name = "Volta"
    override val source = "Volta"

    override fun installs(kind: String) = kind == "node"

    override fun present(context: InstallerContext): Boolean =
        context.machine.program("volta") != null

    /**
     * Returns a folder, not a file; a null read of package.json counts as no match, so the walk
     * goes on upward.
     */
    override fun named(context: InstallerContext): String? =
        context.files.upwards(context.dir).firstOrNull { dir ->
            // The nearest folder whose package.json mentions "volta".
            context.files.read(ProjectFiles.join(dir, "package.json"))?.contains("\"volta\"") == true
        }

    /**
     * A line of 18 gives node@18; a null line gives plain node.
     */
    override fun fix(context: InstallerContext, kind: String, line: String?): FixResponse =
        Fixes.command(
            context.label(line, name),
            context.dir,
            "volta", "install", "node${line?.let { "@$it" } ?: ""}"
        )
}
