/*
 * Reads the version pinned for one kind in the shared .tool-versions file, passes it through line
 * (identity by default), and offers it as one SameLine range candidate.
 */
package com.altatix.projectmodel.usage

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.Resolver
import com.altatix.projectmodel.version.SameLine
import com.altatix.projectmodel.version.Version
import com.altatix.projectmodel.version.VersionRange

/** A project's pin in the .tool-versions file the version managers share. */
class ToolVersionsPin(
    private val kind: String,
    private val line: (Version) -> Version = { it },
) : Resolver<VersionRange> {

    override fun candidates(dir: String, files: FolderView): List<Decided<VersionRange>> {
        val pin = ToolVersions.shared(dir, files, kind)
        // listOfNotNull gives an empty list when no pin was found, otherwise exactly one candidate
        // carrying the pin's evidence.
        return listOfNotNull(pin?.let { Decided(SameLine(line(it.version)), it.evidence) })
    }
}
