/*
 * Bundles one fix request's folder, files, machine and label for installers.
 */
package com.altatix.projectmodel.installer

import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.machine.Machine
import java.nio.file.Files

class InstallerContext(
    val dir: String,
    val files: FolderView,
    val machine: Machine,
    val installs: List<Install>,
    val label: String,
    val terminal: Map<String, String>
) {
    /**
     * Returns the first folder yielded by files.upwards(dir) that holds any of the names, or null.
     */
    fun nearest(vararg names: String): String? = files.upwards(dir).firstOrNull { at ->
        names.any { files.exists(ProjectFiles.join(at, it)) }
    }

    fun atHome(path: String): Boolean = Files.exists(machine.home.resolve(path))

    /**
     * With label "Node" and line "20" this gives "Install Node 20 with fnm"; a null line is
     * dropped.
     */
    fun label(line: String?, by: String): String =
        "Install ${listOfNotNull(label, line).joinToString(" ")} with $by"
}
