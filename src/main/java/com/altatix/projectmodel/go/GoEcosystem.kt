/*
 * Turns a go.mod or go.work manifest into a ManifestRead. The text is parsed by GoMod, and the
 * first go and toolchain directives become facts whose evidence points at the directive's line. A
 * go.work gives an unnamed non-project that claims the words of its use directives, while a go.mod
 * adds the module fact and is a project.
 */
package com.altatix.projectmodel.go

import com.altatix.projectmodel.Claim
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Ecosystem
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.FactSheet
import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.ManifestRead

/** Read Go modules. */
class GoEcosystem : Ecosystem {

    override val id = "go"
    override val label = "Go"
    override val rank = 40
    override val manifests = setOf("go.mod", "go.work")

    override fun read(manifest: String, files: FolderView): ManifestRead? {
        // When files.read gives null, no read is produced.
        val text = files.read(manifest) ?: return null
        val mod = GoMod(text, work = manifest.endsWith("go.work"))

        val facts = FactSheet.EMPTY
            .with(GoFacts.GO, mod.said("go", manifest))
            .with(GoFacts.TOOLCHAIN, mod.said("toolchain", manifest))

        // A workspace file stops here, before the module fact is added.
        if (manifest.endsWith("go.work")) {
            return ManifestRead(
                manifest = manifest,
                ecosystem = id,
                name = null,
                project = false,
                claim = Claim(mod.all("use").flatMap { it.words }),
                facts = facts,
            )
        }

        val withModule = facts.with(GoFacts.MODULE, mod.said("module", manifest))

        return ManifestRead(
            manifest = manifest,
            ecosystem = id,
            // `module github.com/acme/api` — the member is named after the
            // module path's last element.
            name = mod.module?.substringAfterLast('/'),
            project = true,
            claim = null,
            facts = withModule,
        )
    }

    /**
     * Only the first directive for a verb and its first word count; if the directive is absent or
     * has no words, the result is null.
     */
    private fun GoMod.said(verb: String, manifest: String): Decided<String>? {
        val directive = all(verb).firstOrNull() ?: return null
        val value = directive.words.firstOrNull() ?: return null
        return Decided(value, Evidence(manifest, directive.line, "$verb $value"))
    }
}
