package com.altatix.projectmodel.jvm

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.Resolver

/** The Maven wrapper the build carries, found in the folder or one of the folders above it. */
class MavenWrapper : Resolver<String> {

    override fun candidates(dir: String, files: FolderView): List<Decided<String>> {
        val folders = files.upwards(dir)
        // Index into the folders from dir upward; 0 is dir itself, and 2 gives the command
        // ../../mvnw.
        val level = folders.indexOfFirst { files.exists(ProjectFiles.join(it, "mvnw")) }

        // No wrapper here or above: nothing to name.
        if (level < 0) return emptyList()

        // The wrapper as a command relative to dir.
        val command = if (level == 0) "./mvnw" else "../".repeat(level) + "mvnw"

        // Only the nearest wrapper is named, even when a folder further up also holds one.
        return listOf(
            Decided(
                command,
                Evidence(ProjectFiles.join(folders[level], "mvnw"), null, "the build's own Maven wrapper"),
            ),
        )
    }
}
