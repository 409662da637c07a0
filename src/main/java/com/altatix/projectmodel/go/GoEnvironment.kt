/*
 * Reads the Go a module asks for and reports one Go facet and its checks. The go directive of the
 * module's manifest, read through GoEcosystem, becomes an at-least range. That range feeds a Go
 * Toolchain, which picks an install from the context once. The pick gives the facet's version,
 * state and source, and the offered choice. Checks come from four requirements: the toolchain with
 * an installer fix for the directive's floor, the terminal's GOROOT, the terminal's go, and the
 * generated packages.
 */
package com.altatix.projectmodel.go

import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.FacetResponse
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.environment.EnvironmentRule
import com.altatix.projectmodel.environment.RuleContext
import com.altatix.projectmodel.environment.TerminalHome
import com.altatix.projectmodel.environment.TerminalToolchain
import com.altatix.projectmodel.environment.Toolchain
import com.altatix.projectmodel.environment.ToolchainRequirement
import com.altatix.projectmodel.installer.Installers
import com.altatix.projectmodel.version.AtLeast
import com.altatix.projectmodel.version.Version
import com.altatix.projectmodel.version.VersionRange

/** The Go module behind one folder: the Go its go.mod asks for, and the packages it generates. */
class GoEnvironment : EnvironmentRule {

    override val kinds = setOf("go")

    override suspend fun read(context: RuleContext): EnvironmentResponse {
        val dir = context.project.dir
        // When GoEcosystem reads nothing or there is no GO fact, asked is null and the facet shows
        // no configured version.
        val asked = goVersion(GoEcosystem().read(context.project.manifest, context.files)?.facts?.get(GoFacts.GO))

        val go = Toolchain("go", "Go", asked)
        // The single pick is shared by the facet and the choice, so the two always describe the
        // same install.
        val picked = go.pick(context)

        // checks sorts these by RequirementOrder, so the order of this list is not the order the
        // checks come out in.
        val requirements = listOf(
            ToolchainRequirement(
                "go", go,
                Installers().fix(context, "go", "Go", asked?.value?.floor),
                mismatchNote = "An older go stops at the go directive, or first downloads the toolchain it names",
            ),
            // What runs go in the terminal.
            TerminalHome("terminal-goroot", "GOROOT", "Go install", "go", "go and its tools"),
            TerminalToolchain("terminal-go", go, "go", null),
            GoGeneratedPackages(dir),
        )

        val facets = listOf(
            FacetResponse(
                "go", "Go",
                version = picked.used?.version?.toString(),
                configured = asked?.value?.text,
                state = when {
                    // With no install in use the state is "missing", whatever fits says.
                    picked.used == null -> "missing"
                    // "ready" when the install in use fits the asked range; otherwise
                    // "mismatched".
                    picked.fits -> "ready"
                    else -> "mismatched"
                },
                file = asked?.evidence?.file,
                line = asked?.evidence?.line,
                source = picked.used?.let { listOfNotNull(it.source, picked.reason).joinToString(" · ") },
            ),
        )

        // The interface's default checks drops requirements that have nothing to say.
        return EnvironmentResponse(
            project = context.project.id,
            facets = facets,
            choice = picked.choice(go),
            checks = checks(context, requirements),
        )
    }

    // go.mod's `go` directive is the least Go that builds the module.
    private fun goVersion(directive: Decided<String>?): Decided<VersionRange>? {
        // When Version.parse gives null, the module asks for no Go at all.
        val version = Version.parse(directive?.value) ?: return null
        // A directive value of 1.21 becomes AtLeast(1.21), keeping the directive's file and line
        // as evidence.
        return Decided(AtLeast(version), directive!!.evidence)
    }
}
