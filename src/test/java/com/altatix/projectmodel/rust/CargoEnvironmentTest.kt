/*
 * Checks how `EnvironmentReader` judges a Cargo project's Rust toolchain against the toolchains a
 * `TestMachine` reports as installed. It reports a check with a status, file, line and fix
 * command, and a facet with the version in use and the version configured. Each install name is
 * "version-host triple", and its home is `toolchains/<name>` under the temp root. The tests add
 * directories and files there between reads to move a check from missing to ready.
 */
package com.altatix.projectmodel.rust

import com.altatix.client.response.EnvironmentResponse
import com.altatix.projectmodel.TestMachine
import com.altatix.projectmodel.environment.EnvProject
import com.altatix.projectmodel.environment.EnvironmentReader
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CargoEnvironmentTest {
    @TempDir
    lateinit var root: Path

    /**
     * Returns the relative path so that calls can build the file list passed to `read`.
     */
    private fun write(path: String, text: String): String {
        root.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) }
        return path
    }

    private fun read(files: List<String>, vararg installs: String): EnvironmentResponse = runBlocking {
        // The version is the part before the first '-', so "1.75.0-x86_64-unknown-linux-gnu"
        // installs as 1.75.0.
        val machine = TestMachine(installs.map { TestMachine.install("rust", it.substringBefore('-'), root.resolve("toolchains/$it").toString()) })
        EnvironmentReader(machine).read(root, files, EnvProject("cargo:app", "cargo", "app", "app/Cargo.toml"), emptyMap())!!
    }

    @Test
    fun `a pinned channel missing, then lacking a component and a target, then ready`() {
        val files = listOf(
            write("app/Cargo.toml", "[package]\nname = \"app\"\nrust-version = \"1.60\"\n"),
            // The pin sits above the project.
            write("rust-toolchain.toml", "[toolchain]\nchannel = \"1.75.0\"\ncomponents = [\"clippy\"]\ntargets = [\"wasm32-unknown-unknown\"]\n"),
        )

        val missing = read(files, "1.80.0-x86_64-unknown-linux-gnu").checks.single()
        assertEquals(listOf("toolchain", "missing", "rust-toolchain.toml", 2), listOf(missing.key, missing.status, missing.file, missing.line))
        assertEquals("rustup toolchain install 1.75.0 --component clippy --target wasm32-unknown-unknown", missing.fix?.command)

        val home = "1.75.0-x86_64-unknown-linux-gnu"
        Files.createDirectories(root.resolve("toolchains/$home/bin"))
        // With the toolchain's `bin` present, the toolchain is found, but clippy and the wasm
        // target are not. The fix becomes one command per missing piece, joined by a newline.
        val lacking = read(files, home).checks.single()
        assertEquals("missing", lacking.status)
        assertEquals(
            "rustup component add clippy --toolchain 1.75.0\nrustup target add wasm32-unknown-unknown --toolchain 1.75.0",
            lacking.fix?.command,
        )

        // `cargo-clippy` in `bin` and a `lib/rustlib/<target>` directory count as the component
        // and the target being installed.
        Files.createFile(root.resolve("toolchains/$home/bin/cargo-clippy"))
        Files.createDirectories(root.resolve("toolchains/$home/lib/rustlib/wasm32-unknown-unknown"))
        val env = read(files, home, "1.80.0-x86_64-unknown-linux-gnu")
        assertEquals("ready", env.checks.single().status)
        val facet = env.facets.single()
        // The newer 1.80.0 install is not used: the pin decides, and the manifest's `rust-version`
        // of 1.60 plays no part.
        assertEquals(listOf("rust", "1.75.0", "1.75.0", "ready"), listOf(facet.id, facet.version, facet.configured, facet.state))
    }

    @Test
    fun `llvm-tools is looked for under the toolchain's own host triple`() {
        val files = listOf(
            write("app/Cargo.toml", "[package]\nname = \"app\"\n"),
            write("rust-toolchain.toml", "[toolchain]\nchannel = \"1.75.0\"\ncomponents = [\"llvm-tools\"]\n"),
        )
        // llvm-tools is checked through `llvm-objcopy` under `lib/rustlib/<host>/bin`, with the
        // host taken from the install name (aarch64 here).
        val bin = root.resolve("toolchains/1.75.0-aarch64-unknown-linux-gnu/lib/rustlib/aarch64-unknown-linux-gnu/bin")
        Files.createDirectories(bin)
        assertEquals("missing", read(files, "1.75.0-aarch64-unknown-linux-gnu").checks.single().status)
        Files.createFile(bin.resolve("llvm-objcopy"))
        assertEquals("ready", read(files, "1.75.0-aarch64-unknown-linux-gnu").checks.single().status)
    }

    @Test
    fun `without a pin, rust-version against the installs`() {
        val files = listOf(write("app/Cargo.toml", "[package]\nname = \"app\"\nedition = \"2021\"\nrust-version = \"1.78\"\n"))

        for ((installed, state) in listOf(null to "missing", "1.75.0" to "mismatched", "1.80.1" to "ready")) {
            val env = read(files, *listOfNotNull(installed).toTypedArray())
            val check = env.checks.single()
            assertEquals(listOf("toolchain", state, "app/Cargo.toml", 4), listOf(check.key, check.status, check.file, check.line))
            val facet = env.facets.single()
            assertEquals(listOf(installed, "1.78 or newer", state), listOf(facet.version, facet.configured, facet.state))
            // The choice offered lists every install and nothing else.
            assertEquals(listOfNotNull(installed), env.choice!!.installs.map { it.version })
        }
    }
}
