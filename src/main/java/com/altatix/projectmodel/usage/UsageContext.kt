package com.altatix.projectmodel.usage

import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.machine.ManagerHomes
import java.nio.file.Files
import java.nio.file.Path

/** Everything a reader ever needs: the folder, its files, paths, and what the terminal exports. */
class UsageContext(
    val kind: String,
    val dir: String,
    val files: FolderView,
    val root: Path,
    val home: Path,
    val terminal: Map<String, String>,
) {
    /** Where the version managers keep their installations, from HOME and the terminal. */
    val managers = ManagerHomes(home, terminal)

    val upwards: List<String> get() = files.upwards(dir)

    /** Text content of a file, null when missing, too big to be config, or unreadable. */
    fun text(path: Path): String? =
        runCatching { if (Files.isRegularFile(path) && Files.size(path) < 256 * 1024) Files.readString(path) else null }
            .getOrNull()

    /**
     * For example, with home /home/u, the path /home/u/.sdkman shows as "~/.sdkman".
     */
    fun shown(path: Path): String =
        if (path.startsWith(home)) "~/" + home.relativize(path) else path.toString()

    /** Resolve a tool-written path ("${workspaceFolder}/jdk-24", "$USER_HOME$/shared", "~/x") against the project. */
    fun resolve(written: String): String {
        // Placeholders are replaced before the "~/" check and before relative resolution. That way
        // a substituted absolute path is never joined onto root.
        val p = written.trim()
            .replace("\${workspaceFolder}", root.toString())
            .replace("\$USER_HOME\$", home.toString())
        val expanded = if (p.startsWith("~/")) home.resolve(p.drop(2)).toString() else p
        // Relative paths resolve against root, not against dir.
        val resolved = Path.of(expanded).let { if (it.isAbsolute) it else root.resolve(it) }.normalize()
        // toRealPath follows links but fails on a missing path. In that case the normalized path
        // is returned unchanged.
        return runCatching { resolved.toRealPath().toString() }.getOrDefault(resolved.toString())
    }

    /** Join a project directory and a file name. */
    fun join(at: String, name: String): String = ProjectFiles.join(at, name)
}
