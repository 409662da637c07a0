package com.altatix.projectmodel.usage

import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.machine.JdkVendor
import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/**
 * A claim that an installation is in use, at [weight] confidence. Either the install's [home]
 * path or a [version] matched against the machine's installs. [why] explains the weight.
 */
data class Usage(
    val kind: String,
    val weight: Int,
    val why: String,
    val home: String? = null,
    val version: Version? = null,
    val vendor: String? = null,
    val file: String? = null,
    val line: Int? = null,
) {
    /** Whether [install] is the installation this usage names. */
    fun names(install: Install): Boolean =
        if (home != null) {
            // Only the named home is normalized. The install's home is compared as it stands.
            val named = Path.of(home).normalize()
            val at = Path.of(install.home)
            // Also matches when the named path is the install's program, or lies two levels below
            // the install, as in /opt/jdk/bin/java naming /opt/jdk.
            at == named ||
                // an install at most two levels below the named directory matches too
                (at.startsWith(named) && at.nameCount - named.nameCount <= 2) ||
                install.program == home || named.parent?.parent == at
        } else {
            // The version is matched as a prefix. A vendor unknown on either side never rules a
            // match out.
            version != null && install.version?.startsWith(version) == true &&
                (vendor == null || install.vendor == null || install.vendor == JdkVendor.named(vendor) ||
                    install.vendor.equals(vendor, ignoreCase = true))
        }

    /** Where the claim was read. */
    val place: String? get() = file?.let { f -> line?.let { l -> "$f line $l" } ?: f }

    companion object {
        const val FORCED = 50
        const val OWN = 45
        const val IDE = 40
        const val PROJECT = 30
        const val TERMINAL = 20
        const val DEFAULT = 10
    }
}
