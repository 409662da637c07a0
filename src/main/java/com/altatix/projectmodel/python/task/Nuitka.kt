package com.altatix.projectmodel.python.task

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.python.PythonDependencies
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.manager.PythonProjectView

/**
 * Compile the program to native code with Nuitka. Without `# nuitka-project:` comments in the entry
 * file, a one-file build named after the project is guessed, written to `dist/` with downloads allowed.
 * When the entry already carries such comments, Nuitka is run on the entry file alone and reads its
 * options from them.
 */
class Nuitka : PythonFreezer {

    override val id: String = "nuitka"

    override fun tasks(
        project: PythonProjectView,
        python: ResolvedPython,
        declared: Set<String>,
        listing: List<String>,
    ): List<PythonTask> {
        // No task at all unless Nuitka is a declared dependency.
        if (!PythonDependencies.has(declared, MODULE)) return emptyList()
        val name = PythonEntry.name(project, "app")
        val entry = PythonEntry.file(project, listing)
        // False when there is no entry, the file can't be read, or no line starts with the options
        // prefix once leading blanks are trimmed.
        val options = entry?.let { project.files.read(ProjectFiles.join(project.dir, it)) }
            ?.lineSequence()?.any { line -> line.trimStart().startsWith(OPTIONS) } ?: false
        val missing = PythonTasks.missingModule(python, MODULE, "nuitka", "Nuitka", declared)
        val (command, detail) = when {
            // The task is still offered with a bare `-m nuitka`; `missing` below reports the
            // absent entry.
            entry == null -> {
                python.run + listOf("-m", "nuitka") to "No entry file to guess from"
            }
            options -> {
                // No flags are added here, so only the entry's comments decide the build.
                python.run + listOf("-m", "nuitka", entry) to "With the options the nuitka-project comments in $entry give"
            }
            else -> {
                python.run + listOf(
                    "-m", "nuitka", "--onefile", "--output-dir=dist", "--output-filename=$name",
                    "--assume-yes-for-downloads", entry,
                ) to "Guessed: $entry as the entry, one file named $name in dist/"
            }
        }
        // Nuitka compiles through C; outside Windows the project needs a C compiler of its own.
        val toolchain = if ((System.getProperty("os.name") ?: "").startsWith("Windows")) emptyMap()
            else mapOf("cc" to "compiles the C that Nuitka writes")
        // Always exactly one task. `missing` reports an absent Nuitka module first and an absent
        // entry only after that.
        return listOf(
            PythonTask(
                id = "freeze:$id",
                label = "nuitka",
                command = command,
                detail = detail,
                needs = toolchain,
                missing = missing ?: if (entry == null) NO_ENTRY else null,
                // A `src` layout needs `src` on the import path.
                env = if (entry?.startsWith("src/") == true) mapOf("PYTHONPATH" to "src") else emptyMap(),
                file = entry?.let { ProjectFiles.join(project.dir, it) },
            )
        )
    }

    private companion object {
        const val MODULE = "nuitka"

        // Prefix of the comments that carry Nuitka's options inside the entry file.
        const val OPTIONS = "# nuitka-project:"

        const val NO_ENTRY =
            "No entry file (main.py, app.py or a package's __main__.py) to compile: Nuitka needs the program's main file."
    }
}
