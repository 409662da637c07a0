package com.altatix.projectmodel.python

import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonManager
import com.altatix.projectmodel.python.manager.PythonProjectView
import com.altatix.projectmodel.python.manager.PythonSync
import com.altatix.projectmodel.version.Version
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * The interpreter the project resolves to right now.
 *
 * An interpreter chosen for the project is looked up in [choices] and wins over the
 * manager's environments.
 */
object PythonInterpreter {

    /**
     * The choices may be replaced from another thread. Volatile makes each resolve read the latest
     * set.
     */
    @Volatile
    var choices: PythonChoices = PythonChoices.NONE

    /**
     * What the project runs under: the chosen interpreter when it still exists, else the first
     * environment of the manager that has a program, else the manager's own run command.
     *
     * @param chosen the interpreter or environment chosen for this project, if any.
     */
    fun resolve(
        project: PythonProjectView,
        chosen: Path? = runCatching { choices.chosen(project.root, project.dir) }.getOrNull(),
    ): ResolvedPython {
        val choice = PythonManagers.of(project)
        val manager = choice.manager
        val sync = manager.sync(project)

        // A directory names an environment whose program is used; a file is the program itself.
        val picked = chosen?.let {
            // A path that is neither an environment with a program nor a regular file gives null,
            // and resolution falls through to the manager's environments.
            if (Files.isDirectory(it)) program(it) else it.takeIf(Files::isRegularFile)
        }
        if (picked != null) {
            // A program sits two levels below its environment, as in env/bin/python or
            // env/Scripts/python.exe. That directory is used only when it has the marks of an
            // environment, so a bare system interpreter gets no environment.
            val env = picked.parent?.parent?.takeIf(::isEnvironment)
            // uv is pointed at the chosen program with --python, so uv run does not pick an
            // interpreter of its own.
            val run = if (manager.id == "uv") {
                listOf("uv", "run", "--python", picked.toString(), "python")
            } else {
                listOf(picked.toString())
            }

            return resolveResult(
                manager,
                choice,
                sync,
                env,
                picked,
                "your choice for this project",
                run,
            )
        }

        // The manager's command prefix for running in this project; empty when the program
        // is run directly.
        val run = manager.run(project)

        // Environments are tried in the order the manager returns them, and the first one with a
        // program wins.
        for (env in manager.environments(project)) {
            // A candidate without a program is skipped.
            val program = program(env.path) ?: continue
            return resolveResult(
                manager,
                choice,
                sync,
                env.path,
                program,
                "${env.why} (${choice.decided.evidence.why})",
                if (run.isEmpty()) listOf(program.toString()) else run + "python",
            )
        }

        // A non-null sync means the manager still has to make its environment, so the reason names
        // what it reported.
        val why = if (sync != null) {
            "${manager.label} has not made its environment yet: ${sync.text}"
        } else {
            "no environment found for ${manager.label}"
        }

        // With no environment and no run prefix, python3 is run by name.
        return resolveResult(
            manager,
            choice,
            sync,
            null,
            null,
            why,
            if (run.isEmpty()) listOf("python3") else run + "python",
        )
    }

    /**
     * The interpreter program inside [env]: `bin/python`, `bin/python3` or `Scripts/python.exe`,
     * whichever is first a regular file, or `null` when none is.
     */
    fun program(env: Path): Path? =
        PROGRAMS.firstNotNullOfOrNull { env.resolve(it).takeIf(Files::isRegularFile) }

    /**
     * Whether [env] is an environment: it has a `pyvenv.cfg` file, as a venv does, or a
     * `conda-meta` directory, as a conda environment does.
     */
    fun isEnvironment(env: Path): Boolean =
        Files.isRegularFile(env.resolve("pyvenv.cfg")) || Files.isDirectory(env.resolve("conda-meta"))

    /**
     * The version an environment provides, or `null` when it cannot be read.
     */
    fun version(env: Path): Version? {
        // A venv records its version in `pyvenv.cfg`.
        val cfg = env.resolve("pyvenv.cfg")
        if (Files.isRegularFile(cfg)) {
            // An unreadable pyvenv.cfg counts as no version there, and the lib directory is tried
            // next.
            val props = runCatching { Properties().also { p -> Files.newBufferedReader(cfg).use { p.load(it) } } }.getOrNull()
            // The version key is preferred. version_info is read only when version is absent.
            val raw = props?.getProperty("version") ?: props?.getProperty("version_info")
            if (raw != null) {
                Version.parse(raw)?.let { return it }
            }
        }

        // Otherwise, as in a conda environment, the version is read from the last
        // `lib/python3*` directory name.
        val lib = env.resolve("lib")
        if (Files.isDirectory(lib)) {
            // A directory that cannot be listed gives null, and the method returns null.
            val names = runCatching {
                Files.list(lib).use { paths ->
                    paths
                        .map { it.fileName.toString() }
                        .filter { it.startsWith("python3") }
                        .sorted(compareBy { Version.parse(it) })
                        .toList()
                }
            }.getOrNull()
            names
                ?.lastOrNull()
                ?.let { Version.parse(it) }
                ?.let { return it }
        }

        return null
    }

    /**
     * The environments the project's manager looks at, found or not.
     */
    fun looked(project: PythonProjectView): List<EnvironmentCandidate> =
        PythonManagers.of(project).manager.environments(project)

    /**
     * Packs a resolution into a [ResolvedPython], reading the version from [environment] or,
     * failing that, from the environment [python] sits in.
     */
    private fun resolveResult(
        manager: PythonManager,
        choice: PythonManagers.Choice,
        sync: PythonSync?,
        environment: Path?,
        python: Path?,
        why: String,
        run: List<String>,
    ): ResolvedPython =
        ResolvedPython(
            manager = manager,
            managerWhy = choice.decided.evidence.why,
            managerFile = choice.decided.evidence.file,
            environment = environment,
            python = python,
            version = environment?.let(::version) ?: python?.parent?.parent?.let(::version),
            why = why,
            sync = sync,
            run = run,
        )

    /**
     * The order matters: the first entry that is a regular file is the program, so bin/python wins
     * over bin/python3.
     */
    private val PROGRAMS = listOf("bin/python", "bin/python3", "Scripts/python.exe")
}
