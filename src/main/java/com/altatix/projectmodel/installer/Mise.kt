package com.altatix.projectmodel.installer

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.environment.Fixes

/** install-command kinds to the tools mise manages, one manifest for several languages. */
private val TOOLS = mapOf("jdk" to "java", "node" to "node", "python" to "python", "go" to "go")

/**
 * mise, one tool manifest for several languages. A project declares tools in mise.toml or
 * .tool-versions and `mise install` realizes them there. The kind picks which tool to ask for.
 */
class Mise : Installer {
    override val name = "mise"
    override val source = "mise"

    // Only the TOOLS keys count, the same map fix reads the tool name from.
    override fun installs(kind: String): Boolean = kind in TOOLS

    override fun present(context: InstallerContext): Boolean =
        context.machine.program("mise") != null

    override fun named(context: InstallerContext): String? = context.nearest(
        "mise.toml", ".mise.toml", ".config/mise.toml", ".tool-versions"
    )

    // TOOLS.getValue throws for a kind outside TOOLS, so call this only after installs(kind) is
    // true. Without a manifest, kind "jdk" with line "21" asks for "java@21", and a null line asks
    // for "java@latest".
    override fun fix(context: InstallerContext, kind: String, line: String?): FixResponse {
        val manifest = named(context)
        return if (manifest != null) {
            // The manifest pins the versions, `mise install` realizes them.
            Fixes.command(context.label(line, name), manifest, "mise", "install")
        } else {
            // No manifest pins a version, install the requested one, or the latest without one.
            Fixes.command(
                context.label(line, name), context.dir, "mise", "install", "${TOOLS.getValue(kind)}@${line ?: "latest"}"
            )
        }
    }
}
