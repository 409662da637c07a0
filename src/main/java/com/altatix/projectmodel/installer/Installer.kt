/*
 * Contract for one tool installer: Installers filters by installs and present, ranks by named, and
 * takes the first non-null fix.
 */
package com.altatix.projectmodel.installer

import com.altatix.client.response.FixResponse

interface Installer {

    val name: String

    val source: String

    fun installs(kind: String): Boolean

    fun present(context: InstallerContext): Boolean

    fun named(context: InstallerContext): String? = null

    fun fix(context: InstallerContext, kind: String, line: String?): FixResponse?

}
