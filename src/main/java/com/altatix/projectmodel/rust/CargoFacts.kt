package com.altatix.projectmodel.rust

import com.altatix.projectmodel.Key

/**
 * Cargo-ecosystem facts. Each value is an Evidence-tagged [Decided].
 */
object CargoFacts {
    /** `[package] rust-version` — the minimum compiler. */
    val RUST_VERSION = Key<String>("cargo.rust-version")
    /** `[package] edition` — the Rust edition. */
    val EDITION = Key<String>("cargo.edition")
}
