/*
 * Turns each subfolder of a root into a Candidate: names in LINKS or rejected by keep are skipped,
 * home is the folder or its inner path, and the version is parsed only when named is set.
 */
package com.altatix.projectmodel.machine

import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/**
 * Candidates taken from the version-named folders under a root, such as
 * `/Library/Java/JavaVirtualMachines/jdk-21.jdk`.
 */
public class VersionFolders(
    private val source: String,
    private val inner: String = "",
    private val named: Boolean = true,
    private val keep: (String) -> Boolean = { true },
    private val root: (FinderContext) -> Path?,
) : Location {
    override fun candidates(context: FinderContext): List<Candidate> {
        // A null root yields no candidates.
        val directory = root(context) ?: return emptyList()
        // The filters check the listed folder's own name, while the version uses the name of
        // context.real(folder), which may differ.
        return context.folders(directory)
            .filter { folder -> folder.fileName.toString() !in LINKS && keep(folder.fileName.toString()) }
            .map { folder ->
                Candidate(
                    home = if (inner.isEmpty()) folder else folder.resolve(inner),
                    source = source,
                    version = if (named) Version.parse(context.real(folder).fileName.toString()) else null,
                )
            }
    }

    private companion object {
        // Alias folder names that are always skipped.
        val LINKS: Set<String> = setOf("current", "Current", "default", "system")
    }
}
