/*
 * Offers a 'brew install' command, run in the project folder, for jdk, node, python or go whenever
 * brew is on the machine.
 */
package com.altatix.projectmodel.installer

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.environment.Fixes

class Homebrew : Installer {

    override val name = "Homebrew"
    override val source = "Homebrew"

    override fun installs(kind: String) = kind in setOf("jdk", "node", "python", "go")

    override fun present(context: InstallerContext) = context.machine.program("brew") != null

    override fun fix(context: InstallerContext, kind: String, line: String?): FixResponse {
        // A line is appended as @line, so jdk with "17" gives openjdk@17; any other kind, go
        // included, ignores the line.
        val formula = when (kind) {
            "jdk" -> line?.let { "openjdk@$it" } ?: "openjdk"
            "node" -> line?.let { "node@$it" } ?: "node"
            "python" -> line?.let { "python@$it" } ?: "python"
            else -> "go"
        }
        return Fixes.command(context.label(line, name), context.dir, "brew", "install", formula)
    }
}
