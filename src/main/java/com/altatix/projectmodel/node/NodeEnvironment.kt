/*
 * Builds the environment report for node and typescript projects. It finds the nearest folder
 * holding package.json, reads that manifest, and derives from it the required Node version, the
 * package manager and the install folder. These feed an ordered list of requirements whose
 * after-sets tie each check to the ones it depends on. The list is evaluated by checks, and the
 * results are folded into facets for Node, the manager, packages and TypeScript, returned with the
 * toolchain choice.
 */
package com.altatix.projectmodel.node

import com.altatix.client.Json
import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.FacetResponse
import com.altatix.projectmodel.ProjectFiles.Companion.join
import com.altatix.projectmodel.environment.EnvironmentRule
import com.altatix.projectmodel.environment.Fixes
import com.altatix.projectmodel.environment.PackagesInstalled
import com.altatix.projectmodel.environment.ProgramRequirement
import com.altatix.projectmodel.environment.Requirement
import com.altatix.projectmodel.environment.RuleContext
import com.altatix.projectmodel.environment.TerminalToolchain
import com.altatix.projectmodel.environment.Toolchain
import com.altatix.projectmodel.environment.ToolchainRequirement
import com.altatix.projectmodel.environment.Warning
import com.altatix.projectmodel.installer.Installers

/** Node toolchain, package manager, installed packages and TypeScript of a node or typescript project. */
public class NodeEnvironment : EnvironmentRule {
    override val kinds: Set<String> = setOf("node", "typescript")

    override suspend fun read(context: RuleContext): EnvironmentResponse {
        val files = context.files
        // Walks up from the project folder to the first folder holding package.json, falling back
        // to the project folder when none has one.
        val dir = files.upwards(context.project.dir).firstOrNull {
            files.exists(join(it, "package.json"))
        } ?: context.project.dir
        // A missing or unparsable package.json leaves json null; every later lookup is null-safe,
        // so hasPackages becomes false and packageManager and typescript become null.
        val json = files.read(join(dir, "package.json"))
            ?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }

        val requiredVersion = NodePins.of(dir, files)

        val node = Toolchain("node", "Node", requiredVersion)
        val pick = node.pick(context)
        val manager = NodeManagers.resolve(dir, files)
        val expectedManager = manager.value
        val packageManager = json?.path("packageManager")?.takeIf { it.isString }?.asString()
        val workspaceDir = NodeManagers.installDir(dir, files)
        // Only a lockfile belonging to the resolved manager is taken, so a conflicting manager's
        // lockfile never reaches the packages check.
        val lockfile = NearestNodeLockfile().candidates(dir, files).firstOrNull { it.value == expectedManager }?.evidence?.file
        // Empty sections such as "dependencies": {} do not count, so a manifest with only empty
        // sections adds no packages requirement.
        val hasPackages = PACKAGES.any { dep -> json?.path(dep)?.let { it.isObject && it.size() > 0 } ?: false }

        val requirements = mutableListOf<Requirement>()
        // The install fix targets the floor of the pinned version, or null when nothing is pinned.
        val install = Installers().fix(context, "node", "Node", requiredVersion?.value?.floor)
        requirements += ToolchainRequirement(
            "node", node, install, "weakens",
            "It may run, but what it was written for is not what runs it",
        )
        requirements += TerminalToolchain("terminal-node", node, "node", null)

        // No manager requirement is added when the resolved manager is npm.
        if (expectedManager != "npm") {
            // Corepack is offered only when package.json declares packageManager and the machine
            // has corepack; otherwise the manager is installed globally through npm.
            val enable = if (packageManager != null && context.machine.program("corepack") != null) {
                Fixes.command("Enable $expectedManager", dir, "corepack", "enable")
            } else {
                Fixes.command("Install $expectedManager", dir, "npm", "install", "-g", expectedManager)
            }
            requirements += ProgramRequirement(
                "manager", expectedManager, listOf(expectedManager),
                "The project runs with $expectedManager (${manager.chosen.evidence.why}), and it is not installed.",
                enable, after = setOf("node"),
            )
        }
        if (hasPackages) {
            // Either node_modules or a Plug'n'Play .pnp.cjs counts as installed, both looked for
            // in the install folder, which may differ from the manifest folder.
            val expected = listOf(join(workspaceDir, "node_modules"), join(workspaceDir, ".pnp.cjs"))
            requirements += PackagesInstalled(
                "packages", "Packages installed", expected,
                "Its packages are not installed (no node_modules), so nothing it imports resolves and its scripts cannot run.",
                fix = Fixes.command("Install packages", workspaceDir, expectedManager, "install"),
                lockfile = lockfile,
                markers = MARKERS.map { join(workspaceDir, it) },
                after = setOf("manager", "node"),
            )
        }
        // Disagreeing candidates without a file are dropped from the listed names.
        if (manager.conflicted) {
            val others = manager.disagreeing.mapNotNull { it.evidence.file }.joinToString(" and ")
            requirements += Warning(
                "lockfiles", "Two package managers",
                "The folder has $others too; $expectedManager is used because ${manager.chosen.evidence.why}. " +
                    "Keep one lockfile, so everyone installs the same packages.",
                manager.chosen.evidence.file, manager.chosen.evidence.line,
            )
        }

        val checks = checks(context, requirements)
        val packages = checks.firstOrNull { it.key == "packages" }
        // The first string found wins, searching dependencies, then devDependencies, then
        // optionalDependencies.
        val typescript = PACKAGES.firstNotNullOfOrNull { scope ->
            json?.path(scope)?.path("typescript")?.let { if (it.isString) it.asString() else null }
        }

        val facets = listOfNotNull(
            FacetResponse("node", "Node", pick.used?.version?.toString(), requiredVersion?.value?.text,
                if (pick.used == null) "missing" else if (pick.fits) "ready" else "mismatched",
                requiredVersion?.evidence?.file, requiredVersion?.evidence?.line, pick.used?.source),
            FacetResponse(
                "manager", expectedManager,
                packageManager?.substringAfter('@', "")?.substringBefore('+')?.takeIf { it.isNotEmpty() }, null,
                if (manager.conflicted) "mismatched" else checks.firstOrNull { it.key == "manager" }?.status ?: "ready",
                manager.chosen.evidence.file, manager.chosen.evidence.line, manager.chosen.evidence.why,
            ),
            packages?.let {
                // A missing status shows no version; any other status shows "installed".
                FacetResponse("packages", "Packages", if (it.status == "missing") null else "installed",
                    null, it.status)
            },
            typescript?.let {
                FacetResponse("typescript", "TypeScript", it, null, "ready",
                    join(dir, "package.json"))
            },
        )
        return EnvironmentResponse(context.project.id, facets, pick.choice(node), checks)
    }

    private companion object {
        /**
         * This order decides which section's typescript entry takes precedence.
         */
        val PACKAGES = listOf("dependencies", "devDependencies", "optionalDependencies")

        // npm, pnpm, yarn
        val MARKERS = listOf(
            "node_modules/.package-lock.json", "node_modules/.modules.yaml",
            "node_modules/.yarn-state.yml", "node_modules/.yarn-integrity", ".pnp.cjs",
        )
    }
}
