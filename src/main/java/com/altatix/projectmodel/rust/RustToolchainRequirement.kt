/*
 * Checks whether the Rust toolchain a project pins, with its pinned components and targets, is
 * installed, and reports a blocking CheckResponse that cites where the pin was found. It picks the
 * rust install whose folder name starts with the pinned channel, then probes that folder for
 * component marker files and target directories. A missing toolchain gets a single rustup install
 * command as its fix, while missing parts get a script of rustup add lines.
 */
package com.altatix.projectmodel.rust

import com.altatix.client.response.CheckResponse
import com.altatix.projectmodel.environment.Fixes
import com.altatix.projectmodel.environment.Requirement
import com.altatix.projectmodel.environment.RuleContext
import com.altatix.projectmodel.machine.Install
import java.nio.file.Files
import java.nio.file.Path

class RustToolchainRequirement(
    private val pin: RustPin,
    private val dir: String,
    override val after: Set<String> = emptySet(),
) : Requirement {
    override val key = "toolchain"

    override suspend fun check(context: RuleContext): CheckResponse {
        val title = "Rust ${pin.channel}"
        val installed = context.installs("rust")
            .firstOrNull { Path.of(it.home).fileName.toString().startsWith(pin.channel) }
        // Each component and target becomes a flag pair, so clippy and wasm32-unknown-unknown give
        // --component clippy --target wasm32-unknown-unknown; only the full-install fix uses these
        // flags.
        val flags = pin.components.flatMap { listOf("--component", it) } + pin.targets.flatMap { listOf("--target", it) }
        if (installed == null) return CheckResponse(
            key,
            title,
            "missing",
            "blocks",
            "The project pins Rust ${pin.channel} and rustup has not installed it.",
            pin.evidence.file,
            pin.evidence.line,
            Fixes.command("Install Rust ${pin.channel}", dir, "rustup", "toolchain", "install", pin.channel, *flags.toTypedArray()),
        )
        // With a home named stable-x86_64-unknown-linux-gnu and channel stable, host becomes
        // x86_64-unknown-linux-gnu, which replaces {host} in the marker paths.
        val home = Path.of(installed.home)
        // rustup names a toolchain's folder by its channel and host triple.
        val host = home.fileName.toString().removePrefix(pin.channel).removePrefix("-")
        // Components without a known marker file are assumed present.
        val missingComponents = pin.components.filter { component ->
            COMPONENT_FILES[component]?.none { Files.exists(home.resolve(it.replace("{host}", host))) } == true
        }
        // A target counts as installed only when its lib/rustlib/<target> directory exists under
        // the toolchain home.
        val missingTargets = pin.targets.filterNot { Files.isDirectory(home.resolve("lib/rustlib/$it")) }
        if (missingComponents.isEmpty() && missingTargets.isEmpty()) {
            return CheckResponse(key, title, "ready", "blocks", "Rust ${pin.channel} is installed.", pin.evidence.file, pin.evidence.line)
        }
        // Holds at most two lines, one for components and one for targets, and drops either line
        // when its list is empty.
        val script = listOfNotNull(
            missingComponents.takeIf { it.isNotEmpty() }
                ?.let { "rustup component add ${it.joinToString(" ") { c -> shellQuote(c) }} --toolchain ${shellQuote(pin.channel)}" },
            missingTargets.takeIf { it.isNotEmpty() }
                ?.let { "rustup target add ${it.joinToString(" ") { t -> shellQuote(t) }} --toolchain ${shellQuote(pin.channel)}" },
        ).joinToString("\n")
        return CheckResponse(
            key,
            title,
            "missing",
            "blocks",
            "Rust ${pin.channel} lacks what the project pins with it: ${(missingComponents + missingTargets).joinToString(", ")}.",
            pin.evidence.file,
            pin.evidence.line,
            Fixes.shell("Add ${(missingComponents + missingTargets).joinToString(", ")}", dir, script),
        )
    }

    /**
     * Values of letters, digits and -._+/=:@ pass bare; anything else, including an empty string,
     * is single-quoted, and each inner quote becomes '\'' so that the quote closes, an escaped
     * quote follows, and the quote reopens.
     */
    private fun shellQuote(value: String): String =
        if (value.isNotEmpty() && value.all { it.isLetterOrDigit() || it in "-._+/=:@" }) value
        else "'" + value.replace("'", "'\\''") + "'"

    private companion object {
        /** Files under a toolchain home whose presence marks a component as installed; `{host}` is its host triple. */
        val COMPONENT_FILES = mapOf(
            "clippy" to listOf("bin/cargo-clippy"),
            "rustfmt" to listOf("bin/rustfmt"),
            "rust-src" to listOf("lib/rustlib/src"),
            "rust-analyzer" to listOf("bin/rust-analyzer"),
            "llvm-tools" to listOf("lib/rustlib/{host}/bin/llvm-objcopy"),
            "miri" to listOf("bin/miri"),
        )
    }
}
