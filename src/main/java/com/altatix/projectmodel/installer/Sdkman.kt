/*
 * Offers JDK installs through SDKMAN, found by its init script under home or by SDKMAN_DIR; the
 * fix sources that script and runs sdk env install with auto answer on, so no prompt stops it.
 */
package com.altatix.projectmodel.installer

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.environment.Fixes

/** The JVM through SDKMAN. */
class Sdkman : Installer {
    override val name = "SDKMAN"
    override val source = "SDKMAN"

    override fun installs(kind: String) = kind == "jdk"

    override fun present(context: InstallerContext): Boolean =
        context.atHome(".sdkman/bin/sdkman-init.sh") || context.terminal["SDKMAN_DIR"] != null

    override fun named(context: InstallerContext): String? = context.nearest(".sdkmanrc")

    override fun fix(context: InstallerContext, kind: String, line: String?): FixResponse? {
        // sdk env install reads its versions from .sdkmanrc, so without one there is no fix.
        val manifest = named(context) ?: return null
        return Fixes.shell(
            context.label(line, name), manifest,
            """. "${'$'}{SDKMAN_DIR:-${'$'}HOME/.sdkman}/bin/sdkman-init.sh"
            |sdkman_auto_answer=true sdk env install""".trimMargin()
        )
    }
}
