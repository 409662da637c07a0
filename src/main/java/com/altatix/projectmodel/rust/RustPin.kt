package com.altatix.projectmodel.rust

import com.altatix.projectmodel.Evidence

/**
 * Rust's declared toolchain pin — from `rust-toolchain.toml`.
 */
data class RustPin(
    /** The declared channel — a release (`"1.70.0"`), stable/beta, or a nightly date. */
    val channel: String,
    /** `components` — e.g. `rustfmt`, `clippy`. */
    val components: List<String>,
    /** `targets` — compilation targets (e.g. a `wasm32` target). */
    val targets: List<String>,
    /** Where the pin was read — the `rust-toolchain.toml` line. */
    val evidence: Evidence,
)
