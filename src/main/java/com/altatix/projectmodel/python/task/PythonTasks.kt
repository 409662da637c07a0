/*
 * Assembles the packaging task proposals for a Python project. These are a build task from the
 * decided build backend, a "maturin develop" task when that backend is Maturin, and whatever each
 * freezer contributes. `of` computes the declared dependencies once and hands the same set to
 * `build` and to every freezer. The evidence file and line of the backend decision are copied onto
 * the build and develop tasks. `missingModule` turns a module absent from the environment into a
 * message naming the command that would install it.
 */
package com.altatix.projectmodel.python.task

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.python.PythonConsole
import com.altatix.projectmodel.python.PythonDependencies
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.SitePackages
import com.altatix.projectmodel.python.backend.FlitCore
import com.altatix.projectmodel.python.backend.Maturin
import com.altatix.projectmodel.python.backend.PythonBuildBackend
import com.altatix.projectmodel.python.backend.PythonBuildBackends
import com.altatix.projectmodel.python.manager.PythonProjectView
import java.nio.file.Files

/**
 * Packaging tasks: how the project is built (its build backend, a manifest decision)
 * and what freezes it ([FREEZERS]), answered independently.
 */
object PythonTasks {

    /**
     * Packaging tasks come first, then freezer tasks in FREEZERS order.
     */
    fun of(
        project: PythonProjectView,
        python: ResolvedPython,
        listing: List<String>,
    ): List<PythonTask> {
        val declared = PythonDependencies.declared(project, listing)
        val backend = PythonBuildBackends.of(project)
        // A null decision and a decision whose value is null both leave packaging empty, so only
        // freezer tasks are returned.
        val packaging = backend?.let { decided ->
            decided.value?.let { value ->
                listOfNotNull(
                    build(value, decided, python, declared),
                    // maturin projects also get a task installing the extension into the environment.
                    develop(python).takeIf { value is Maturin }?.copy(
                        file = decided.evidence.file,
                        line = decided.evidence.line,
                    ),
                )
            }
        } ?: emptyList()
        return packaging + FREEZERS.flatMap { it.tasks(project, python, declared, listing) }
    }

    /** How a repository is frozen. */
    val FREEZERS: List<PythonFreezer> = listOf(PyInstaller(), Nuitka())

    private fun build(
        backend: PythonBuildBackend,
        decided: Decided<PythonBuildBackend?>,
        python: ResolvedPython,
        declared: Set<String>,
    ): PythonTask {
        // With flit itself declared, flit builds the project directly.
        val flit = backend is FlitCore && PythonDependencies.has(declared, "flit")
        // When PythonConsole.words gives null, this falls back to a bare "flit" followed by
        // "build"; otherwise the backend supplies its own command.
        val command = if (flit) {
            (PythonConsole.words(python.run, "flit") ?: listOf("flit")) + "build"
        } else backend.build(python)
        // This looks for "-m" directly followed by "build" anywhere in the command. For example,
        // ["python", "-m", "build"] has the pair [-m, build], so the build module is checked; a
        // flit command never is.
        val frontend = command.windowed(2).any { it == listOf("-m", "build") }
        // A maturin build not started through maturin itself still needs maturin installed.
        val needed: Map<String, String> = backend.needs +
            if (backend is Maturin && command.first() != "maturin") mapOf("maturin" to "builds the wheel") else emptyMap()

        // The maturin entry is added whenever the first word is not "maturin". For example, a
        // command starting with "python" still lists maturin as a need.
        return PythonTask(
            id = "package:build",
            label = "build",
            command = command,
            detail = "Builds the wheel and sdist into dist/ (${backend.label})",
            needs = needed,
            missing = if (frontend) missingModule(
                python, module = "build", pkg = "build",
                label = "The build package (what `python -m build` is)", declared,
            ) else null,
            file = decided.evidence.file,
            line = decided.evidence.line,
        )
    }

    private fun develop(python: ResolvedPython): PythonTask {
        // A wrapped interpreter (e.g. a manager's run command) runs maturin through the same wrapper.
        val prefix = python.run.dropLast(1)
        val env = python.environment
        val needs = mapOf("cargo" to "compiles the Rust extension", "maturin" to "builds and installs it")
        val detail = "Builds the Rust extension into the project's environment, so its imports resolve in the editor"
        // With run ["uv", "run", "python"], prefix is ["uv", "run"] and the command becomes ["uv",
        // "run", "maturin", "develop", "--uv"]. No environment check is made here.
        if (prefix.isNotEmpty()) {
            val via = if (python.manager.id == "uv") listOf("--uv") else emptyList()
            return PythonTask("package:develop", "maturin develop",
                prefix + listOf("maturin", "develop") + via, detail, needs = needs)
        }
        // Without an environment the task is still proposed, but missing explains why it can't run
        // and names the sync command when there is one.
        if (env == null) {
            val sync = python.sync?.text?.let { "run `$it` first" } ?: "make one first"
            return PythonTask("package:develop", "maturin develop",
                listOf("maturin", "develop"), detail, needs = needs,
                missing = "There is no environment to install the extension into yet: $sync.")
        }
        // Prefer the environment's own maturin when it has one.
        val own = Files.isRegularFile(env.resolve("bin/maturin"))
        // If the environment has bin/maturin, maturin is dropped from needs, since it is already
        // installed there.
        val command = if (own) {
            (PythonConsole.words(python.run, "maturin") ?: listOf("maturin")) + "develop"
        } else listOf("maturin", "develop")
        // VIRTUAL_ENV is set only on this path, pointing the plain or environment-local maturin at
        // the resolved environment.
        return PythonTask(
            id = "package:develop",
            label = "maturin develop",
            command = command,
            detail = detail,
            needs = if (own) needs - "maturin" else needs,
            env = mapOf("VIRTUAL_ENV" to env.toString()),
        )
    }

    /**
     * Explains why a module the task needs is missing from the project's environment,
     * or null when it is installed or the environment is unknown.
     */
    internal fun missingModule(
        python: ResolvedPython,
        module: String,
        pkg: String,
        label: String,
        declared: Set<String>,
    ): String? {
        // A null environment gives null, so tasks are never blocked on an environment that hasn't
        // been found.
        val env = python.environment ?: return null // unknown, not absent
        if (SitePackages.has(env, module)) return null
        val sync = python.sync?.text
        val where = "the project's environment (${env.fileName})"
        // Cases are tried in order. A declared package with a sync command gets "run sync"; any
        // other sync command, unless the manager id is "pip", gets "add to dev dependencies, then
        // sync". Everything else gets a pip install through the run command, e.g. `python3 -m pip
        // install build`.
        return when {
            PythonDependencies.has(declared, pkg) && sync != null ->
                "$label is among the project's dependencies but not installed in $where yet: run `$sync`."
            sync != null && python.manager.id != "pip" ->
                "$label is not in $where: add $pkg to the project's dev dependencies, then run `$sync`."
            else ->
                "$label is not in $where: install it there with `${python.run.joinToString(" ")} -m pip install $pkg`."
        }
    }
}
