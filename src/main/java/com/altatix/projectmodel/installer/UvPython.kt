/*
 * Offers Python installs through uv when the uv program is found, as a plain command run in the
 * project folder.
 */
package com.altatix.projectmodel.installer

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.environment.Fixes

/** Python through uv. */
class UvPython : Installer {
    override val name = "uv"
    override val source = "uv"

    override fun installs(kind: String) = kind == "python"

    override fun present(context: InstallerContext): Boolean =
        context.machine.program("uv") != null

    override fun named(context: InstallerContext): String? = context.nearest("uv.lock")

    /**
     * listOfNotNull drops a null line, giving uv python install; a line of 3.12 gives uv python
     * install 3.12.
     */
    override fun fix(context: InstallerContext, kind: String, line: String?): FixResponse =
        Fixes.command(
            context.label(line, name),
            context.dir,
            // Without a version uv picks one itself.
            *listOfNotNull("uv", "python", "install", line).toTypedArray()
        )
}
