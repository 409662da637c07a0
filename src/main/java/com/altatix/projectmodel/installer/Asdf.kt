/*
 * Offers asdf for jdk, node, python and go when an asdf program is on the machine.
 */
package com.altatix.projectmodel.installer

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.environment.Fixes

class Asdf : Installer {

    override val name = "asdf"
    override val source = "asdf"

    override fun installs(kind: String) = kind in setOf("jdk", "node", "python", "go")

    override fun present(context: InstallerContext) = context.machine.program("asdf") != null

    override fun named(context: InstallerContext): String? =
        context.nearest(".tool-versions")

    /**
     * Gives null unless some folder at or above the project holds .tool-versions; then it runs
     * 'asdf install' in that folder.
     */
    override fun fix(context: InstallerContext, kind: String, line: String?): FixResponse? =
        named(context)?.let { at -> Fixes.command(context.label(line, name), at, "asdf", "install") }
}
