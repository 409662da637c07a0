package com.altatix.projectmodel.nativebuild

import com.altatix.projectmodel.ProjectFiles
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.make.MakeTarget
import com.altatix.sourceparser.make.MakeTargets

/**
 * A native project built with Make. A directory that also carries
 * CMakeLists.txt or CMakeCache.txt stays CMake's.
 */
object MakeProject {
    const val ID = "make"

    /**
     * GNU make's own search order; the linked set keeps it, so the first name present wins.
     */
    val manifests: LinkedHashSet<String> = linkedSetOf("GNUmakefile", "makefile", "Makefile")

    /** The file that makes [dir] a Make project, under GNU make's own name search. */
    fun manifest(dir: String, files: ProjectFiles): String? {
        val candidates = manifests.map { ProjectFiles.join(dir, it) }
        val paths = files.files.toHashSet()

        return candidates.firstOrNull(paths::contains)
    }

    /**
     * The targets it declares, once each by name. A file that can't be read
     * or parsed gives an empty list.
     */
    fun targets(manifest: String, files: ProjectFiles): List<MakeTarget> {
        val text = files.read(manifest) ?: return emptyList()
        // A parse failure gives no targets rather than an error.
        val recovered = runCatching {
            MakeTargets.read(SyntaxParser.parse("make", text))
        }.getOrDefault(emptyList())

        // When a name repeats, the first target read is kept.
        return recovered.distinctBy { it.name }
    }

    /**
     * The Make file's directory forms a project only when it is the
     * directory's chosen Make file and no CMake file sits beside it.
     */
    fun owns(manifest: String, files: ProjectFiles): Boolean {
        val dir = ProjectFiles.parent(manifest)

        // With makefile and Makefile both present, only makefile owns the directory.
        return manifest(dir, files) == manifest &&
            !files.exists(ProjectFiles.join(dir, "CMakeLists.txt")) &&
            !files.exists(ProjectFiles.join(dir, "CMakeCache.txt"))
    }
}
