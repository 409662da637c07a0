package com.altatix.projectmodel.jvm

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.Resolver

/** how a project runs Gradle: the committed `gradlew` beats whatever `gradle` the machine has.
 * Not a Version; just "the wrapper is there". */
class GradleWrapper : Resolver<String> {
    override fun candidates(dir: String, files: FolderView): List<Decided<String>> {
        // Only this directory is checked, not its parents, and only for existence.
        val wrapper = ProjectFiles.join(dir, "gradlew")
        return if (files.exists(wrapper))
            // The command is relative, so it has to be run with dir as the working directory.
            listOf(Decided("./gradlew", Evidence(wrapper, null, "the build's own Gradle wrapper")))
        else emptyList()
    }
}
