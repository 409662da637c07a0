package com.altatix.projectmodel.node

import com.altatix.client.Json
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.JsonLines
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.Resolver
import com.altatix.projectmodel.ResolverChain
import com.altatix.projectmodel.usage.ToolVersionsPin
import com.altatix.projectmodel.version.NpmRange
import com.altatix.projectmodel.version.SameLine
import com.altatix.projectmodel.version.Version
import com.altatix.projectmodel.version.VersionRange

/**
 * The Node version a project asks for, as a candidate ladder in precedence order: the nearest
 * `.nvmrc` or `.node-version`, asdf's `.tool-versions`, then `engines.node` in package.json.
 * When nothing pins a version the file-less fallback is chosen and [of] answers `null`.
 */
object NodePins {
    /** The resolved Node pin, or `null` when nothing pins a version. */
    fun of(dir: String, files: FolderView): Decided<VersionRange>? =
        chain.resolve(dir, files).chosen.takeIf { it.evidence.file != null }

    /**
     * Candidates are tried in this order. The fallback has no file, and of() turns it into null.
     */
    private val chain = ResolverChain<VersionRange>(
        listOf(VersionFile(), ToolVersionsPin("node"), Engines()),
        Decided(SameLine(Version(emptyList())), Evidence(null, null, "")),
    )

    private class VersionFile : Resolver<VersionRange> {
        override fun candidates(dir: String, files: FolderView): List<Decided<VersionRange>> {
            // The nearest folder first; within a folder `.nvmrc` comes before `.node-version`.
            for (at in files.upwards(dir)) {
                for (name in NAMES) {
                    val path = ProjectFiles.join(at, name)
                    // Only the first line counts; an absent or unreadable file is passed over.
                    val written = files.read(path)?.lineSequence()?.firstOrNull()?.trim() ?: continue
                    // The nearest file decides; a name such as `lts/*` or `node` pins nothing.
                    val version = written.removePrefix("v").takeIf { it.firstOrNull()?.isDigit() == true }
                        ?.let(Version::parse) ?: return emptyList()
                    // A leading `v` is stripped: `v20.11.1` pins the 20.11.1 line.
                    return listOf(Decided(SameLine(version), Evidence(path, 1, name)))
                }
            }
            return emptyList()
        }
    }

    private class Engines : Resolver<VersionRange> {
        override fun candidates(dir: String, files: FolderView): List<Decided<VersionRange>> {
            val path = ProjectFiles.join(dir, "package.json")
            val text = files.read(path) ?: return emptyList()
            // Only the project folder's package.json counts. Invalid JSON, or an engines.node that
            // is absent or not a string, gives no candidate.
            val field = runCatching { Json.mapper.readTree(text) }.getOrNull()
                ?.path("engines")?.path("node")?.takeIf { it.isString }?.asString() ?: return emptyList()
            return listOf(
                Decided(
                    NpmRange.parse(field),
                    Evidence(path, JsonLines.lineOf(text, listOf("engines", "node")), "engines.node in package.json"),
                ),
            )
        }
    }

    private val NAMES = listOf(".nvmrc", ".node-version")
}
