package com.altatix.projectmodel.rust

import com.altatix.projectmodel.Claim
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Ecosystem
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.FactSheet
import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.ManifestRead
import com.altatix.projectmodel.TomlTree
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * The Cargo ecosystem. One manifest (`Cargo.toml`); the workspace shape comes from
 * the one `[workspace]` table (`members`/`exclude`) — no glob read.
 *
 * A member manifest has no `[workspace]`, so it is a project but not a root and claims
 * no exclusions. Every value is the manifest's own. The manifest carries its project
 * name only when it has a `[package]` with a string `name`.
 */
class CargoEcosystem : Ecosystem {
    override val id = "cargo"
    override val label = "Cargo"
    override val manifests = setOf("Cargo.toml")
    override val rank = 30

    override fun read(manifest: String, files: FolderView): ManifestRead? {
        val text = files.read(manifest) ?: return null
        // A missing or malformed manifest yields null, not an error.
        val toml = runCatching { TOML.readTree(text) }.getOrNull() ?: return null

        val pkg = toml.path("package")
        val ws = toml.path("workspace")
        // Any `[workspace]` table makes this a root, even one with no members. Only its absence
        // gives null claims.
        val claims = if (ws.isObject) {
            Claim(ws.path("members").strings(), ws.path("exclude").strings())
        } else {
            null
        }

        // Facts come from the manifest's own `[package]` table.
        val facts = FactSheet.EMPTY
            .with(CargoFacts.RUST_VERSION, pkg.field("rust-version", manifest, text))
            .with(CargoFacts.EDITION, pkg.field("edition", manifest, text))

        return ManifestRead(manifest, id, pkg.path("name").takeIf { it.isString }?.asString(), pkg.isObject, claims, facts)
    }

    /**
     * Non-array values and non-string entries are dropped.
     */
    private fun JsonNode.strings(): List<String> =
        if (isArray) values().filter { it.isString }.map { it.asString() } else emptyList()

    /**
     * A string field under this `[package]` table, tagged with its `key = "value"` line.
     * The value is read from the parsed tree (unescaped); the line is found by the shared
     * span tree. Null when absent or not a string.
     */
    private fun JsonNode.field(key: String, manifest: String, text: String): Decided<String>? {
        val value = path(key).takeIf { it.isString }?.asString() ?: return null
        // The text is re-parsed for each field. The line is null when that parse fails or finds no
        // key, but the fact is still kept.
        val line = TomlTree.parse(text)?.lineOf(listOf("package"), key)
        // The snippet is rebuilt from the unescaped value, so it can differ from the source line
        // when the value holds escapes.
        return Decided(value, Evidence(manifest, line, "$key = \"$value\""))
    }

    private companion object {
        val TOML = TomlMapper.builder().build()
    }
}
