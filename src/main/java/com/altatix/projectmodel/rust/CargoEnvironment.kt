/*
 * Works out which Rust toolchain a Cargo package asks for and whether the machine has it, and
 * answers with one Rust facet and the checks behind it. read first looks for a toolchain file from
 * the package folder upwards. With a pin, the request is the pinned release's line and the
 * requirement is the pin itself. Without one, the manifest's rust-version becomes a minimum, and
 * the requirement is one that an installer can fix. The picked toolchain, the checks and the pin
 * or request then fill in the facet.
 */
package com.altatix.projectmodel.rust

import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.FacetResponse
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.environment.EnvironmentRule
import com.altatix.projectmodel.environment.RuleContext
import com.altatix.projectmodel.environment.Toolchain
import com.altatix.projectmodel.environment.ToolchainRequirement
import com.altatix.projectmodel.installer.Installers
import com.altatix.projectmodel.version.AtLeast
import com.altatix.projectmodel.version.SameLine
import com.altatix.projectmodel.version.Version
import com.altatix.projectmodel.version.VersionRange
import java.nio.file.Path
import tools.jackson.dataformat.toml.TomlMapper

/** The Cargo package behind one folder: the Rust toolchain its toolchain file pins, or its rust-version asks for. */
class CargoEnvironment : EnvironmentRule {

    override val kinds = setOf("cargo")

    override suspend fun read(context: RuleContext): EnvironmentResponse {
        val dir = context.project.dir
        val pin = pin(dir, context.files)
        // A pinned release is asked for as its line; without a pin, rust-version is the least Rust that builds.
        val asked: Decided<VersionRange>? = if (pin != null) {
            // Only a channel that starts with a digit becomes a version: 1.75.0 gives
            // SameLine(1.75.0), while stable or nightly give no range, though the pin still drives
            // the requirement below.
            Version.parse(pin.channel).takeIf { pin.channel.first().isDigit() }
                ?.let { Decided(SameLine(it), pin.evidence) }
        } else {
            // The manifest is read again for its rust-version fact; rust-version = "1.70" becomes
            // AtLeast(1.70), with the fact's evidence kept.
            CargoEcosystem().read(context.project.manifest, context.files)?.facts?.get(CargoFacts.RUST_VERSION)
                ?.let { said -> Version.parse(said.value)?.let { Decided<VersionRange>(AtLeast(it), said.evidence) } }
        }

        val rust = Toolchain("rust", "Rust", asked)
        val picked = rust.pick(context)

        val requirements = listOf(
            if (pin != null) {
                RustToolchainRequirement(pin, dir)
            } else {
                // The floor of the asked range, if there is one, is what the installer fix is
                // given.
                ToolchainRequirement("toolchain", rust, Installers().fix(context, "rust", "Rust", asked?.value?.floor))
            },
        )
        val checks = checks(context, requirements)

        // With a pin, rustup runs the pinned toolchain, whatever else is installed.
        val used = if (pin != null) {
            // An install matches when its home folder's name starts with the channel, as a home
            // named 1.75.0-aarch64-apple-darwin does for channel 1.75.0; if none matches, the
            // facet has no version.
            picked.installs.firstOrNull { Path.of(it.home).fileName.toString().startsWith(pin.channel) }
        } else {
            picked.used
        }
        // The facet's state is copied from the check keyed toolchain, and its file and line prefer
        // the pin's evidence over that of rust-version.
        val facets = listOf(
            FacetResponse(
                "rust", "Rust",
                version = used?.version?.toString(),
                configured = pin?.channel ?: asked?.value?.text,
                state = checks.first { it.key == "toolchain" }.status,
                file = pin?.evidence?.file ?: asked?.evidence?.file,
                line = pin?.evidence?.line ?: asked?.evidence?.line,
                source = used?.source,
            ),
        )

        return EnvironmentResponse(
            project = context.project.id,
            facets = facets,
            choice = picked.choice(rust),
            checks = checks,
        )
    }

    // The nearest toolchain file, in the folder or above; `rust-toolchain` before `rust-toolchain.toml`, as rustup reads them.
    private fun pin(dir: String, files: FolderView): RustPin? {
        for (at in files.upwards(dir)) {
            for (name in FILES) {
                val path = ProjectFiles.join(at, name)
                val text = files.read(path) ?: continue
                // Text that does not parse as TOML, such as a legacy file holding only a channel
                // name, gives null here instead of an exception.
                val toolchain = runCatching { TOML.readTree(text) }.getOrNull()?.path("toolchain")
                if (toolchain != null && toolchain.isObject) {
                    // A [toolchain] table without a string channel ends the whole search with no
                    // pin, without trying the next file or folder.
                    val channel = toolchain.path("channel").takeIf { it.isString }?.asString() ?: return null
                    return RustPin(
                        channel,
                        toolchain.path("components").values().filter { it.isString }.map { it.asString() },
                        toolchain.path("targets").values().filter { it.isString }.map { it.asString() },
                        Evidence(path, TomlTree.parse(text)?.lineOf(listOf("toolchain"), "channel"), "channel in $name"),
                    )
                }
                // The legacy file may also be the channel alone, on its first line.
                if (name != LEGACY) return null
                // The first toolchain file found always decides. A rust-toolchain.toml without a
                // [toolchain] table, or a legacy file whose first line is blank, also means no
                // pin, and no folder further up is read.
                val channel = text.lineSequence().firstOrNull()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                return RustPin(channel, emptyList(), emptyList(), Evidence(path, 1, name))
            }
        }
        return null
    }

    private companion object {
        const val LEGACY = "rust-toolchain"
        /**
         * LEGACY is listed first, so in each folder rust-toolchain is read before
         * rust-toolchain.toml.
         */
        val FILES = listOf(LEGACY, "rust-toolchain.toml")
        val TOML = TomlMapper.builder().build()
    }
}
