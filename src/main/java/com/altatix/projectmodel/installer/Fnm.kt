/*
 * Offers fnm for node only, when an fnm program is on the machine.
 */
package com.altatix.projectmodel.installer

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.environment.Fixes

class Fnm : Installer {

    override val name = "fnm"
    override val source = "fnm"

    override fun installs(kind: String) = kind == "node"

    override fun present(context: InstallerContext) = context.machine.program("fnm") != null

    override fun named(context: InstallerContext): String? =
        context.nearest(".nvmrc", ".node-version")

    /**
     * Never null: it runs 'fnm install' where the nearest .nvmrc or .node-version lives, else 'fnm
     * install <line>' in the project folder, or '--lts' when line is null.
     */
    override fun fix(context: InstallerContext, kind: String, line: String?): FixResponse =
        named(context)
            ?.let { at -> Fixes.command(context.label(line, name), at, "fnm", "install") }
            ?: Fixes.command(context.label(line, name), context.dir, "fnm", "install", line ?: "--lts")
}
