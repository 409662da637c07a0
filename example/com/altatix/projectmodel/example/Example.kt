/*
 * Walks a folder, reads its projects and then each project's environment on this machine, and
 * prints both. The folder's regular files become sorted, slash-separated relative paths, leaving
 * out those SkippedFolders.skipped marks. ProjectReader reads the model from those paths. The same
 * root and paths then go to EnvironmentReader, once for each project. ThisMachine finds installs
 * through finders keyed by kind and looks programs up on PATH, and Probe reads the versions they
 * print. The suspend calls are driven by blocking, which works only because they finish without
 * really suspending.
 */
package com.altatix.projectmodel.example

import com.altatix.projectmodel.ProjectReader
import com.altatix.projectmodel.SkippedFolders
import com.altatix.projectmodel.environment.EnvProject
import com.altatix.projectmodel.environment.EnvironmentReader
import com.altatix.projectmodel.machine.FinderContext
import com.altatix.projectmodel.machine.GoFinder
import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.machine.JdkFinder
import com.altatix.projectmodel.machine.Machine
import com.altatix.projectmodel.machine.NodeFinder
import com.altatix.projectmodel.machine.VersionProbe
import com.altatix.projectmodel.version.Version
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/** Reads one folder: its projects, workspaces and unowned manifests, then each project's environment on this machine. */
fun main(args: Array<String>) {
    // With no argument the current folder is read; normalize drops `.` and `..`, so relativize
    // gives plain paths.
    val root = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
    // Joining a Path's name elements with "/" gives the same separator on every OS: root /w and
    // file /w/a/b.txt give "a/b.txt". Sorting keeps the list and the output in a fixed order.
    val files = Files.walk(root).use { paths ->
        paths.filter { Files.isRegularFile(it) }.map { root.relativize(it).joinToString("/") }
            .filter { !SkippedFolders.skipped(it) }.sorted().toList()
    }
    val model = ProjectReader().read(root, files)
    for (project in model.projects) {
        // The root project's dir is empty and is printed as ".".
        println("project ${project.id}: ${project.name} in ${project.dir.ifEmpty { "." }} ${project.facts}")
    }
    for (workspace in model.workspaces) println("workspace ${workspace.id}: ${workspace.members}")
    for (unowned in model.unowned) println("unowned ${unowned.manifest}: ${unowned.why}")

    val reader = EnvironmentReader(ThisMachine())
    for (project in model.projects) {
        // A project whose environment reads as null is skipped.
        val environment = blocking {
            reader.read(root, files, EnvProject(project.id, project.ecosystem, project.dir, project.manifest), emptyMap())
        } ?: continue
        println("\nenvironment of ${environment.project}")
        for (facet in environment.facets) {
            // A missing version prints "-", and a missing configured version prints "nothing".
            println("  ${facet.label}: ${facet.version ?: "-"} (asks ${facet.configured ?: "nothing"}) ${facet.state}")
        }
        for (check in environment.checks) {
            println("  [${check.status}] ${check.title}: ${check.sentence}")
            // The command is appended after a colon only when the fix has one.
            check.fix?.let { println("      fix: ${it.label}${it.command?.let { command -> ": $command" } ?: ""}") }
        }
    }
}

/** This machine, as the library's caller hands it in: the JDK, Go and Node installs the library's finders find. */
private class ThisMachine : Machine {
    /**
     * An unset PATH gives an empty list, and empty entries such as the one in "a::b" are dropped.
     */
    private val path = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
    /**
     * associateBy keeps the last finder for a repeated kind.
     */
    private val finders = listOf(JdkFinder(), GoFinder(), NodeFinder()).associateBy { it.kind }

    /**
     * A kind with no finder gives an empty list rather than null.
     */
    override suspend fun installs(kind: String, project: Path?): List<Install> =
        finders[kind]?.find(FinderContext(home, Path.of("/"), System.getenv(), project, ::program, Probe)).orEmpty()

    /**
     * The first PATH entry holding an executable regular file wins, in PATH order.
     */
    override fun program(name: String): Path? =
        path.map { Path.of(it, name) }.firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }

    override fun forget() {}
}

/** Runs a program and reads the version it prints. */
private object Probe : VersionProbe {
    override suspend fun version(program: Path, args: List<String>): Version? = runCatching {
        // Stderr is merged into stdout, so a version printed on stderr, as `java -version` does,
        // is read too.
        val process = ProcessBuilder(listOf(program.toString()) + args).redirectErrorStream(true).start()
        // All output is read before waitFor, so the process cannot stall on a full pipe. Any
        // failure, such as a missing program, gives null.
        process.inputStream.bufferedReader().use { it.readText() }.also { process.waitFor() }
    }.getOrNull()?.let(Version::parse)
}

/** Runs a suspend call to its end on this thread: nothing the library calls suspends for real. */
private fun <T> blocking(block: suspend () -> T): T {
    var result: Result<T>? = null
    // startCoroutine runs the block on this thread, and the continuation stores its Result when
    // the block completes.
    block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
    // If the block had truly suspended, result would still be null and `!!` would throw;
    // getOrThrow rethrows the block's own failure.
    return result!!.getOrThrow()
}
