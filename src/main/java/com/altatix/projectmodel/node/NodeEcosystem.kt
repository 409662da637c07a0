/*
 * Turns a `package.json` into a project read, and later picks the package manager for that
 * project. `read` parses the JSON and collects workspace globs from the `workspaces` field and
 * from a sibling `pnpm-workspace.yaml`. Globs starting with `!` become excludes. It also stores
 * any declared `packageManager` as a fact. `derive` must run after `read`, because it feeds that
 * stored fact into a resolver chain ahead of the nearest lockfile, with npm as the chain's
 * fallback.
 */
package com.altatix.projectmodel.node

import com.altatix.client.Json
import com.altatix.projectmodel.Claim
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Ecosystem
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.FactResolver
import com.altatix.projectmodel.FactSheet
import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.JsonLines
import com.altatix.projectmodel.ManifestRead
import com.altatix.projectmodel.Project
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.ResolverChain
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Node workspaces, read from `package.json` and `pnpm-workspace.yaml`. The manager
 * is the declared `packageManager` field, else the nearest lockfile, else npm.
 */
public class NodeEcosystem : Ecosystem {
    override val id: String = "node"
    override val label: String = "Node"
    override val rank: Int = 50
    override val manifests: Set<String> = setOf(PACKAGE)
    /**
     * Lockfile names are watched as well, since the manager chosen in `derive` depends on which
     * lockfiles exist.
     */
    override val watched: Set<String> = setOf(PACKAGE, PNPM_WORKSPACE) + NodeLockfiles.NAMES

    /**
     * The sibling `pnpm-workspace.yaml` is reported as an input because `read` merges its globs
     * into the claim.
     */
    public override fun inputs(manifest: String): List<String> =
        listOf(ProjectFiles.join(ProjectFiles.parent(manifest), PNPM_WORKSPACE))

    override fun read(manifest: String, files: FolderView): ManifestRead? {
        val text = files.read(manifest) ?: return null
        // Unparsable JSON or a non-object root yields null, so such a manifest produces no read at
        // all.
        val root = runCatching { Json.mapper.readTree(text) }.getOrNull()?.takeIf { it.isObject } ?: return null

        val glob =
            root.path("workspaces").let { field ->
                (if (field.isObject) field.path("packages") else field).takeIf { it.isArray }?.values()?.mapNotNull { it.takeIf { v -> v.isString }?.asString() }
                    .orEmpty()
            } + pnpmWorkspace(ProjectFiles.join(ProjectFiles.parent(manifest), PNPM_WORKSPACE), files)

        val membership = if (glob.isEmpty()) null else Claim(members = glob.filterNot { it.startsWith("!") }, excludes = glob.filter { it.startsWith("!") }.map { it.removePrefix("!") })

        return ManifestRead(
            manifest = manifest,
            ecosystem = id,
            name = root.path("name").takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() },
            project = true,
            claim = membership,
            facts = FactSheet.EMPTY.with(NodeFacts.DECLARED_MANAGER, declared(root, manifest, text)),
        )
    }

    override fun derive(
        project: Project,
        read: ManifestRead,
        files: FolderView,
    ): FactSheet {
        // The declared-manager fact is listed before the lockfile resolver, and `NPM` is the
        // fallback the chain is given.
        val resolvers = listOf(FactResolver(read.facts.get(NodeFacts.DECLARED_MANAGER)), NearestNodeLockfile())
        val resolution = ResolverChain(resolvers, NPM).resolve(project.dir, files)
        return FactSheet.EMPTY.with(NodeFacts.MANAGER, resolution.chosen)
    }

    private fun pnpmWorkspace(
        path: String,
        files: FolderView,
    ): List<String> {
        val text = files.read(path) ?: return emptyList()
        // A missing file, unparsable YAML or no `packages` array all give an empty list.
        return runCatching { YAML.readTree(text) }.getOrNull()?.path("packages")?.takeIf { it.isArray }?.values()?.mapNotNull { it.takeIf { v -> v.isString }?.asString() }
            .orEmpty()
    }

    private fun declared(
        root: JsonNode,
        manifest: String,
        text: String,
    ): Decided<String>? {
        val field = root.path(FIELD).takeIf { it.isString }?.asString() ?: return null
        // Only the text before `@` is kept, so `pnpm@…` becomes `pnpm`; names outside `MANAGERS`
        // are ignored as undeclared.
        val name = field.substringBefore('@').trim().takeIf { it in MANAGERS } ?: return null
        return Decided(
            name,
            Evidence(
                file = manifest,
                line = JsonLines.lineOf(text, listOf(FIELD)),
                why = "$PACKAGE names $field",
            ),
        )
    }

    private companion object {
        const val PACKAGE = "package.json"
        const val PNPM_WORKSPACE = "pnpm-workspace.yaml"
        const val FIELD = "packageManager"
        val MANAGERS = setOf("npm", "pnpm", "yarn", "bun")
        val YAML = YAMLMapper.builder().build()
        val NPM = Decided("npm", Evidence(null, null, "no packageManager and no lockfile: npm, Node's own"))
    }
}
