package com.altatix.projectmodel.node

import com.altatix.client.Json
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.Resolver

/**
 * `packageManager` is the package.json field that names the manager a
 * project builds with. Only the package.json in the given directory is read.
 */
class DeclaredNodeManager : Resolver<String> {
    override fun candidates(dir: String, files: FolderView): List<Decided<String>> {
        val manifest = ProjectFiles.join(dir, "package.json")
        val text = files.read(manifest) ?: return emptyList()
        // Malformed JSON or a missing field gives no candidate rather than an error.
        val field = runCatching {
            Json.mapper.readTree(text)?.get(FIELD)
        }.getOrNull() ?: return emptyList()
        // A number, object or null value names no manager.
        if (!field.isString) return emptyList()
        val declared = field.asString() ?: return emptyList()

        // `pnpm@9.1.0` is `NAME@VERSION`; the name is what decides.
        val manager = declared.substringBefore('@').trim()
        // An unknown name, or an empty one from a value starting with '@', gives nothing rather
        // than a guess.
        if (manager !in MANAGERS) return emptyList()

        // The line is a courtesy for a reader, not an identity: the verdict holds
        // whether or not one is found.
        val line = text.lineSequence().indexOfFirst { it.contains("\"$FIELD\"") }.takeIf { it >= 0 }?.plus(1)

        // The reason keeps the full declared value, version included.
        return listOf(Decided(manager, Evidence(manifest, line, "package.json names $declared")))
    }

    private companion object {
        const val FIELD = "packageManager"

        val MANAGERS: Set<String> = setOf("npm", "pnpm", "yarn", "bun")
    }
}
