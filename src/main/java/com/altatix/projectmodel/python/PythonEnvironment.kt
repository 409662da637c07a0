/*
 * Builds the Python environment report for one project. `read` makes one project view, resolves a
 * version pin through a chain of files, and picks an interpreter install with that pin. It then
 * lists the requirements (interpreter, manager program, made environment, type checker) and runs
 * the checks on them. The results become the facets, the install choice and a pin offer. The same
 * view is passed to `pin`, `lockfile`, the backend lookup and `pinOffer`. `pin` runs
 * `PythonManagers.of(view)` again, separately from `read`.
 */
package com.altatix.projectmodel.python

import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.FacetResponse
import com.altatix.client.response.FixResponse
import com.altatix.client.response.PinOfferResponse
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.environment.EnvironmentRule
import com.altatix.projectmodel.environment.Fixes
import com.altatix.projectmodel.environment.ProgramRequirement
import com.altatix.projectmodel.environment.Requirement
import com.altatix.projectmodel.environment.RuleContext
import com.altatix.projectmodel.environment.Toolchain
import com.altatix.projectmodel.environment.ToolchainRequirement
import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.python.backend.PythonBuildBackends
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.projectmodel.python.manager.PythonProjectView
import com.altatix.projectmodel.usage.ToolVersionsPin
import com.altatix.projectmodel.version.PythonRange
import com.altatix.projectmodel.version.SameLine
import com.altatix.projectmodel.version.Version
import com.altatix.projectmodel.version.VersionRange

import java.nio.file.Path

/**
 * The environment rule for Python projects: the interpreter, the package
 * manager, the made environment, the build backend and the type checker.
 */
class PythonEnvironment : EnvironmentRule {
    override val kinds = setOf("python")

    override suspend fun read(context: RuleContext): EnvironmentResponse {
        val project = context.project
        val files = context.files
        // Map `+` lets terminal variables replace process variables of the same name.
        val machine = PythonMachine(context.machine.home, System.getenv() + context.terminal())
        val view = PythonProjectView(project.dir, files, files.root, machine)

        val management = PythonManagers.of(view)
        val manager = management.manager
        // The pin is resolved before the toolchain is built, so `pick` chooses installs against
        // it; it is null when no file pins a version.
        val requirement = pin(view, context)
        val python = Toolchain("python", "Python", requirement)
        val installs = python.pick(context)
        // `chosen` is null when no install was chosen or the chosen one has no program path.
        val chosen = installs.chosen?.program?.let(Path::of)

        val found = PythonInterpreter.resolve(view, chosen)

        val requirements = mutableListOf<Requirement>()
        requirements += ToolchainRequirement(
            "python",
            python,
            PythonInstallFix.of(context, manager, requirement),
            "weakens",
            "Packages may not install, or run differently",
        )

        // The manager is only required when it is a separate program.
        manager.program?.let { program ->
            requirements += ProgramRequirement(
                "manager",
                manager.label,
                listOf(program),
                "The project is managed with ${manager.label} (${management.decided.evidence.why}), and it is not installed.",
                manager.install?.let {
                    // The install command list is spread into the vararg, so its first element and
                    // its arguments stay in order.
                    Fixes.command("Install ${manager.label}", project.dir, *it.toTypedArray())
                },
                after = setOf("python"),
            )
        }

        // Whether the project's environment has been made.
        requirements += EnvironmentMade(found, project.dir, lockfile(view, management))

        // The checker requirement is always added, whatever the manager or backend.
        requirements += checker(files, project.dir)

        // Each verdict carries its requirement's key, and the facets below look them up by
        // "manager", "environment" and "checker".
        val verdicts = checks(context, requirements)

        // A version from the resolved interpreter takes precedence over the version of the install
        // the toolchain used.
        val version = found.version ?: installs.used?.version
        // With no pin, any known version is acceptable: a found 3.12 with `requirement` null gives
        // `ok` true and the state "ready".
        val ok = version != null && (requirement == null || requirement.value.admits(version))

        val backend = PythonBuildBackends.of(view)
        val others = management.others.takeIf { it.isNotEmpty() }
            ?.joinToString("; ") { "${it.evidence.file} says ${it.value}" }

        return EnvironmentResponse(
            project = context.project.id,
            facets = listOfNotNull(
                FacetResponse(
                    id = "python",
                    label = "Python",
                    version = version?.toString(),
                    configured = requirement?.value?.text,
                    state = when {
                        // "missing" is tested first, so a pin that cannot be checked against an
                        // unknown version never reports "mismatched".
                        version == null -> "missing"
                        ok -> "ready"
                        else -> "mismatched"
                    },
                    file = requirement?.evidence?.file,
                    line = requirement?.evidence?.line,
                    source = when {
                        // The resolved interpreter's explanation is preferred, and the install's
                        // source is used only when nothing was found.
                        found.found -> found.why
                        else -> installs.used?.source
                    },
                ),
                FacetResponse(
                    id = "manager",
                    label = manager.label,
                    version = null,
                    configured = null,
                    state = verdicts.firstOrNull { it.key == "manager" }?.status ?: "ready",
                    file = management.decided.evidence.file,
                    line = management.decided.evidence.line,
                    source = listOfNotNull(management.decided.evidence.why, others?.let { "also: $it" })
                        .joinToString(" · "),
                ),
                // The environment facet repeats the environment check's state and sentence.
                verdicts.firstOrNull { it.key == "environment" }?.let { check ->
                    FacetResponse(
                        id = "environment",
                        label = "Environment",
                        version = "made".takeIf { check.status != "missing" },
                        configured = null,
                        state = check.status,
                        source = check.sentence,
                    )
                },
                backend?.let { decided ->
                    FacetResponse(
                        id = "backend",
                        label = decided.value?.label
                            ?: decided.evidence.why.substringAfter('"').substringBefore('"'),
                        version = null,
                        configured = null,
                        state = "ready",
                        file = decided.evidence.file,
                        line = decided.evidence.line,
                        source = decided.value?.build(found)?.joinToString(" ")
                            ?.let { "builds with $it" }
                            ?: decided.evidence.why,
                    )
                },
                verdicts.firstOrNull { it.key == "checker" }?.let { check ->
                    FacetResponse(
                        id = "checker",
                        label = "pyright",
                        version = "installed".takeIf { check.status == "ready" },
                        configured = null,
                        state = check.status,
                    )
                },
            ),
            choice = installs.choice(python).copy(pinOffer = pinOffer(view, installs.chosen)),
            checks = verdicts,
        )
    }

    /**
     * Returns the first pin in this order: `.python-version` (nearest directory first),
     * `.tool-versions`, the manager's pin, then `requires-python`. A `.python-version` in a parent
     * directory therefore beats the project's own pyproject.toml.
     */
    private fun pin(view: PythonProjectView, context: RuleContext): Decided<VersionRange>? {
        val files = context.files
        // `.python-version` first, in the project directory or any above it.
        for (directory in files.upwards(view.dir)) {
            val path = ProjectFiles.join(directory, ".python-version")
            files.read(path)?.lineSequence()?.firstOrNull()?.trim()
                ?.let(Version::parse)
                ?.let { return Decided(SameLine(it), Evidence(path, 1, ".python-version")) }
        }

        // Then `.tool-versions`.
        ToolVersionsPin("python").candidates(view.dir, files).firstOrNull()?.let { return it }

        // Then the manager's own pin.
        PythonManagers.of(view).manager.pins(view).firstOrNull()?.let { return it }

        // Then `requires-python` from pyproject.toml.
        val pyproject = ProjectFiles.join(view.dir, "pyproject.toml")
        // An unreadable pyproject.toml ends the search with null, even though the value itself is
        // read from `view.pyproject`.
        val text = files.read(pyproject) ?: return null
        // A `requires-python` that is absent or not a string also yields no pin.
        val declared = view.pyproject?.path("project")?.path("requires-python")
            ?.takeIf { it.isString }?.asString()
            ?: return null

        // The evidence carries the key's line when the TOML tree has one.
        val parsed = TomlTree.parse(text)
        // When `TomlTree.parse` or `lineOf` gives null, the evidence has no line but the range is
        // still returned.
        return Decided(
            PythonRange.parse(declared),
            Evidence(
                pyproject,
                parsed?.lineOf(listOf("project"), "requires-python"),
                "requires-python in pyproject.toml",
            ),
        )
    }

    /**
     * For a manager decided by `uv.lock`, that path is returned. For pipenv decided by another
     * file, `Pipfile.lock` is returned. Otherwise the result is null.
     */
    private fun lockfile(view: PythonProjectView, management: PythonManagers.Choice): String? {
        // The file that decided the manager if it is a lockfile, else
        // Pipfile.lock for pipenv.
        management.decided.evidence.file.takeIf { it?.endsWith(".lock") == true }
            ?.let { return it }

        // `view.here` is evaluated before the manager test, and its result is discarded for any
        // manager but pipenv.
        return view.here("Pipfile.lock").takeIf { management.manager.id == "pipenv" }
    }

    /**
     * `basedpyright` is listed before `pyright`, and `near` adds project-local bin folders to the
     * places searched.
     */
    private fun checker(files: ProjectFiles, dir: String): ProgramRequirement {
        // basedpyright or pyright, also looked up in `.venv/bin` and
        // `node_modules/.bin` of the project directory and those above it.
        return ProgramRequirement(
            key = "checker",
            title = "pyright",
            names = listOf("basedpyright", "pyright"),
            missing = "No pyright is installed, so Build finds syntax errors only, not type errors.",
            fix = FixResponse("Install pyright", null, null, "languages"),
            impact = "weakens",
            near = files.upwards(dir).flatMap {
                // For a project directory `a/b`, this gives `a/b/.venv/bin` and
                // `a/b/node_modules/.bin`, then the same two under each directory that `upwards`
                // yields after it.
                listOf(
                    ProjectFiles.join(it, ".venv/bin"),
                    ProjectFiles.join(it, "node_modules/.bin"),
                )
            },
        )
    }

    /**
     * Offers to pin the chosen interpreter's `major.minor` in
     * `.python-version`, unless that file already pins the same line.
     */
    private fun pinOffer(view: PythonProjectView, chosen: Install?): PinOfferResponse? {
        // No offer is made without a chosen install that reports a version.
        val version = chosen?.version ?: return null
        // Keeps only the first two parts, so a chosen 3.12.4 gives the line "3.12".
        val line = Version(version.parts.take(2)).toString()
        val file = ProjectFiles.join(view.dir, ".python-version")
        // `existing` is null when the file is missing or its first line is blank, and then the
        // offer carries no current value.
        val existing = view.files.read(file)?.lineSequence()?.firstOrNull()?.trim()
            ?.takeIf { it.isNotEmpty() }
        // The offer is dropped only when the existing line parses and its `SameLine` admits the
        // chosen version. An unparseable existing line still gets an offer, with that line passed
        // along as `existing`.
        if (existing != null && Version.parse(existing)?.let { SameLine(it).admits(version) } == true) return null
        return PinOfferResponse(file, line, existing)
    }
}
