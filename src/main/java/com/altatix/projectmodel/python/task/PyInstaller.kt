package com.altatix.projectmodel.python.task

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.python.PythonDependencies
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.manager.PythonProjectView
import com.altatix.sourceparser.SyntaxParser

/**
 * Freeze the program into a binary with PyInstaller. Every `.spec` file at the top of the folder that
 * is PyInstaller's gets a task of its own, in alphabetical order.
 *
 * Only when there is none, and PyInstaller is declared, is a one-file build offered instead, with the
 * entry file and the name guessed.
 */
class PyInstaller : PythonFreezer {

    override val id: String = "pyinstaller"

    override fun tasks(
        project: PythonProjectView,
        python: ResolvedPython,
        declared: Set<String>,
        listing: List<String>,
    ): List<PythonTask> {
        // Worked out first because spec-file tasks carry it too, even when PyInstaller isn't
        // declared.
        val missing = PythonTasks.missingModule(python, MODULE, "pyinstaller", "PyInstaller", declared)
        // One build per PyInstaller spec file at the project's top level, in name order.
        val specs = listing.filter { '/' !in it && it.endsWith(".spec") }.sorted()
            .filter { isPyInstaller(project.files.read(ProjectFiles.join(project.dir, it))) }
        // Spec files win: when any exist, no guessed build is offered, and declaring PyInstaller
        // is not required.
        if (specs.isNotEmpty()) {
            // The spec name in the id keeps the ids distinct when there are several spec files.
            return specs.map { spec ->
                PythonTask(
                    id = "freeze:$id:$spec",
                    label = "pyinstaller $spec",
                    command = python.run + listOf("-m", "PyInstaller", "--noconfirm", spec),
                    detail = "Bundles the program as $spec says, into dist/",
                    line = 1,
                    missing = missing,
                    file = ProjectFiles.join(project.dir, spec),
                )
            }
        }
        // The guessed build needs the dependency declared, unlike the spec-file tasks above.
        if (!PythonDependencies.has(declared, "pyinstaller")) return emptyList()
        val name = PythonEntry.name(project, "app")
        val entry = PythonEntry.file(project, listing)
        // A `src` layout needs `src` on the import path.
        val sourceLayout = entry?.startsWith("src/") == true
        // Plays the part of the PYTHONPATH that Nuitka's task sets for a `src` layout.
        val paths = if (sourceLayout) listOf("--paths", "src") else emptyList()
        val detail = entry?.let {
            "Guessed (no .spec file): $it as the entry, one file named $name in dist/" +
                if (paths.isEmpty()) "" else ", src on the import path"
        } ?: "No .spec file, and no entry file to guess from"
        // With no entry, listOfNotNull leaves the script off the command, and `missing` carries
        // NO_ENTRY.
        return listOf(
            PythonTask(
                id = "freeze:$id",
                label = "pyinstaller",
                command = python.run + listOf("-m", "PyInstaller", "--noconfirm", "--onefile", "--name", name) +
                    paths + listOfNotNull(entry),
                detail = detail,
                missing = missing ?: if (entry == null) NO_ENTRY else null,
            )
        )
    }

    // A spec file is PyInstaller's when it parses as Python and calls `Analysis`.
    private fun isPyInstaller(text: String?): Boolean {
        // An unreadable file is not counted as a spec.
        text ?: return false
        // A parse failure means "not PyInstaller's" and is never thrown on.
        val syntax = runCatching { SyntaxParser.parse("python", text) }.getOrNull() ?: return false
        // Only a bare `Analysis(...)` counts, because a qualified call's callee text includes its
        // receiver.
        return syntax.root.walk().any { node ->
            node.kind == "call" && node.field("function")?.let(syntax::text) == "Analysis"
        }
    }

    private companion object {
        /**
         * The import name, capitalised, unlike the lowercase dependency name checked for the
         * guessed build.
         */
        const val MODULE = "PyInstaller"

        const val NO_ENTRY =
            "No .spec file and no entry file (main.py, app.py or a package's __main__.py) to start from: " +
                "write one with `pyi-makespec <your script>`."
    }
}
