/*
 * Offers Node installs through nvm, found by its home script or NVM_DIR, as a shell fix that
 * sources nvm.sh and then runs nvm install.
 */
package com.altatix.projectmodel.installer

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.environment.Fixes

/** Node through nvm. */
class Nvm : Installer {
    override val name = "nvm"
    override val source = "nvm"

    override fun installs(kind: String) = kind == "node"

    override fun present(context: InstallerContext): Boolean =
        context.atHome(".nvm/nvm.sh") || context.terminal["NVM_DIR"] != null

    override fun named(context: InstallerContext): String? = context.nearest(".nvmrc")

    override fun fix(context: InstallerContext, kind: String, line: String?): FixResponse {
        val manifest = named(context)
        // Sourcing comes first in the same script because nvm is a shell function; without a
        // .nvmrc, a null line becomes nvm install --lts.
        return Fixes.shell(
            context.label(line, name), manifest ?: context.dir,
            // With a .nvmrc no version is passed and the command runs in its folder.
            """. "${'$'}{NVM_DIR:-${'$'}HOME/.nvm}/nvm.sh"
            |nvm install${if (manifest == null) " ${line ?: "--lts"}" else ""}""".trimMargin()
        )
    }
}
