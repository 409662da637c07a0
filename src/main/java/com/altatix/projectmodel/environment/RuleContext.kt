package com.altatix.projectmodel.environment

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.machine.Machine
import com.altatix.projectmodel.usage.Usage
import com.altatix.projectmodel.usage.UsageContext
import com.altatix.projectmodel.usage.UsageSources
import java.nio.file.Path

/**
 * Everything a rule may look at, read for one project at one machine.
 *
 * Whatever is needed is fetched once, through this, and read back any number of times.
 */
class RuleContext(
    val project: EnvProject,
    val files: ProjectFiles,
    val machine: Machine,
    /** The answers chosen so far. */
    val chosen: Map<String, String>,
    private val sources: UsageSources = UsageSources(),
) {
    /** The project's folder, resolved against the files' root. */
    val folder: Path
        get() = files.root.resolve(project.dir).normalize()

    /**
     * One cached list per kind, including an empty one, so the machine is asked at most once per
     * kind.
     */
    private val installs = HashMap<String, List<Install>>()
    /**
     * Holds the usages of every kind, read on the first call; each call then filters this by kind.
     */
    private var said: List<Usage>? = null
    /**
     * Cached after the first read, even when the map is empty.
     */
    private var shell: Map<String, String>? = null

    /** Every installed copy of one kind of tool for this project's folder. */
    suspend fun installs(kind: String): List<Install> =
        installs[kind] ?: machine.installs(kind, folder).also { installs[kind] = it }

    /** Everything this project's own files say it needs of one kind. */
    suspend fun usages(kind: String): List<Usage> =
        (said ?: sources.read(
            UsageContext(
                project.kind, project.dir, files, files.root, machine.home, terminal(),
            ),
        ).also { said = it }).filter { it.kind == kind }

    /** Your terminal's environment. Read at most once. */
    suspend fun terminal(): Map<String, String> = shell ?: machine.terminal().also { shell = it }
}
