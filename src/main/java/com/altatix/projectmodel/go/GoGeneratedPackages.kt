package com.altatix.projectmodel.go

import com.altatix.client.response.CheckResponse
import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.ShellCommands
import com.altatix.projectmodel.SkippedFolders
import com.altatix.projectmodel.environment.Fixes
import com.altatix.projectmodel.environment.Requirement
import com.altatix.projectmodel.environment.RuleContext
import com.altatix.projectmodel.nativebuild.MakeProject
import com.altatix.sourceparser.SyntaxParser
import com.altatix.sourceparser.make.MakeTarget
import java.util.Locale

/**
 * A Go module imports one of its own packages, but that package's folder holds no
 * Go files: they are generated, by a `//go:generate` directive or a make target,
 * and left out of the repository.
 *
 * The fix runs the step that makes them: the make target that produces the folder
 * when there is one, `go generate ./...` otherwise. Known generators that are not
 * installed are installed first and put on PATH.
 */
class GoGeneratedPackages(private val dir: String) : Requirement {

    override val key = "go-generated"

    override suspend fun check(context: RuleContext): CheckResponse? {
        val files = context.files
        // Without a go.mod that names a module, imports cannot be told apart from other modules,
        // so there is nothing to check.
        val module = files.read(ProjectFiles.join(dir, "go.mod"))?.let { GoMod(it).module } ?: return null
        // Vendored and skipped folders hold other modules' code, whose imports do not concern this
        // module.
        val sources = files.under(dir).filter { it.endsWith(".go") && !SkippedFolders.skipped(it) && !it.startsWith("vendor/") }
        // A file that cannot be read is parsed as empty text and contributes no imports or
        // directives.
        val read = sources.associateWith { file -> GoSource.parse(files.read(ProjectFiles.join(dir, file)).orEmpty()) }

        // Folders of this module that some source imports, and of those the ones
        // that have no Go file directly inside.
        val imported = read.values.flatMap { it.imports }
            .filter { it.startsWith("$module/") }
            .map { it.removePrefix("$module/") }
            .toSortedSet()
        // Only files directly inside the folder count, so a folder with Go files only in
        // subfolders is still missing.
        val missing = imported.filter { path ->
            files.under(ProjectFiles.join(dir, path)).none { it.endsWith(".go") && '/' !in it }
        }
        if (missing.isEmpty()) return null

        // A missing folder counts only when a directive writes it or the
        // .gitignore leaves it out.
        val directives = read.flatMap { (file, source) -> GoGenerateDirective.read(file, source) }
        // The `!!` cannot fail, since directives without an output were filtered out just before.
        val byOutput = directives.filter { it.output != null }.groupBy { it.output!! }
        val ignored = ignoredFolders(files)
        // An ignored folder also covers the folders below it: ignoring "gen" resolves "gen/api".
        val resolved = missing.filter { path ->
            path in byOutput || ignored.any { ignored -> path == ignored || path.startsWith("$ignored/") }
        }
        if (resolved.isEmpty()) return null

        val fix = fix(context, resolved, byOutput)
        return CheckResponse(
            key = key,
            title = if (resolved.size == 1) "Generated package ${resolved.single()}" else "Generated packages (${resolved.size})",
            status = "missing",
            impact = "blocks",
            sentence = when (resolved.size) {
                1 -> "${resolved.single()} is generated and git-ignored, so the build cannot find " +
                    "$module/${resolved.single()} until it is made"
                else -> "${names(resolved)} are generated and not in the repository, so the build " +
                    "cannot find them until they are made"
            } + (fix?.let { ": ${it.command}" } ?: "."),
            fix = fix,
        )
    }

    /**
     * Names the packages the build cannot find. The first few are named and the
     * rest are given as a count.
     */
    private fun names(folders: List<String>): String =
        if (folders.size <= MAX_NAMED) folders.dropLast(1).joinToString(", ") + " and ${folders.last()}"
        else "${folders.take(MAX_NAMED - 1).joinToString(", ")} and ${folders.size - MAX_NAMED + 1} more"

    /**
     * Top-level folders the module's `.gitignore` leaves out with a plain pattern,
     * one made only of characters and separators.
     */
    private fun ignoredFolders(files: ProjectFiles): List<String> {
        val source = files.read(ProjectFiles.join(dir, ".gitignore")) ?: return emptyList()
        // A .gitignore that does not parse ignores nothing, rather than failing the check.
        val lines = runCatching { SyntaxParser.parse("gitignore", source) }.getOrNull() ?: return emptyList()
        // Only top-level plain patterns are kept: "/gen/" becomes "gen", and a pattern with a
        // slash inside, such as "a/b", is dropped.
        return lines.root.children
            .filter { it.kind == "pattern" && it.children.all { part -> part.kind == "pattern_char" || part.kind == "directory_separator" } }
            .map { lines.text(it).trim().trim('/') }
            .filter { it.isNotEmpty() && '/' !in it }
            .distinct()
    }

    /**
     * Collects the steps that make the missing packages and the generators they
     * need, and turns them into a single command or a shell script.
     */
    private fun fix(context: RuleContext, resolved: List<String>, byOutput: Map<String, List<GoGenerateDirective>>): FixResponse? {
        val manifest = MakeProject.manifest(dir, context.files)
        val targets = manifest?.let { MakeProject.targets(it, context.files) } ?: emptyList()
        // Identical steps collapse, so several folders that fall back to `go generate ./...` run
        // it once, in first-seen order.
        val steps = LinkedHashSet<List<String>>()
        val required = LinkedHashSet<String>()
        val byDirective = resolved.filter { it in byOutput }

        // A folder no directive writes is made by the make target whose recipe
        // mentions it, or by `go generate` when none does.
        for (folder in resolved - byDirective.toSet()) {
            val target = targets.firstOrNull { target -> target.recipe.any { mentions(it, folder) } }
            if (target == null) steps += GO_GENERATE
            else {
                steps += listOf("make", target.name)
                required += programsOf(target)
            }
        }

        // Folders a directive writes are made by the target whose `go generate`
        // covers the directives' sources, or by `go generate` when none does.
        if (byDirective.isNotEmpty()) {
            // getValue cannot fail here: byDirective holds only folders that are keys of byOutput.
            val directives = byDirective.flatMap { byOutput.getValue(it) }
            required += directives.map { it.program }
            // One target must cover the sources of all these directives together; otherwise the
            // step falls back to `go generate ./...`.
            val target = generating(targets, directives.map { it.from }.toSet())
            steps += target?.let { listOf("make", it.name) } ?: GO_GENERATE
            target?.let { required += programsOf(it) }
        }

        // Only known generators that are not already on the machine are installed; unknown
        // programs are left to the user.
        val install = required.filter { command -> command in GENERATORS && context.machine.program(command) == null }
            .map { command -> "go install ${installable(command, context.files)}" }
        val title = if (resolved.size == 1) "Generate ${resolved.single()}" else "Generate the missing packages"

        // One command with nothing to install needs no script.
        if (install.isEmpty() && steps.size == 1) return Fixes.command(title, dir, *steps.single().toTypedArray())

        // `go install` writes to GOPATH/bin, which may not be on PATH, so the later steps could
        // not find the new generator without this export.
        val commands = (install +
            listOfNotNull(if (install.isEmpty()) null else "export PATH=\"\$(go env GOPATH)/bin:\$PATH\"") +
            steps.map { it.joinToString(" ") }).joinToString("\n")
        val installed = required.filter { it in GENERATORS && context.machine.program(it) == null }
        val label = if (installed.isEmpty()) title
            else "Install ${installed.joinToString()} and ${title.replaceFirstChar { it.lowercase(Locale.ROOT) }}"
        return Fixes.shell(label, dir, commands)
    }

    /**
     * The make target whose `go generate` patterns cover every one of the folders,
     * preferring the target with the longest covering pattern.
     */
    private fun generating(targets: List<MakeTarget>, folders: Set<String>): MakeTarget? =
        targets.mapNotNull { target ->
            val patterns = target.recipe.flatMap { line -> ShellCommands.of(line.removePrefix("@")) }
                .filter { it.take(2) == listOf("go", "generate") }
                .flatMap { it.drop(2) }
                .filter { !it.startsWith("-") }
            // Patterns become folder prefixes: "./..." becomes the empty prefix, which covers
            // every folder, and "./internal/..." becomes "internal".
            val covered = patterns.map { pattern -> pattern.removePrefix("./").removeSuffix("...").trimEnd('/') }
            val narrowest = covered
                .filter { prefix -> folders.all { prefix.isEmpty() || it == prefix || it.startsWith("$prefix/") } }
                .maxOfOrNull { it.length }
            narrowest?.let { target to it }
        }.maxByOrNull { it.second }?.first

    /** Known generators a make target's recipe runs. */
    private fun programsOf(target: MakeTarget): List<String> =
        target.recipe.flatMap { ShellCommands.of(it.removePrefix("@")) }
            .mapNotNull { it.firstOrNull() }
            .filter { it in GENERATORS }

    /**
     * Whether a recipe line names the folder, as a word of one of its commands or
     * through a command known to write it.
     */
    private fun mentions(line: String, folder: String): Boolean {
        // Every word of every command is compared, split at `=` and with leading
        // and trailing slashes and dots removed.
        val commands = ShellCommands.of(line.removePrefix("@"))
        // Splitting at `=` and trimming slashes and dots makes "-o=./gen/" yield "gen", matching
        // the folder "gen".
        val words = commands.flatten().flatMap { it.split('=') }.map { it.trim('/', '.') }
        if (folder in words) return true
        // Some tools write a fixed folder without naming it on the command line.
        val output = OUTPUTS[folder] ?: return false
        // The command line is matched as a prefix, so "swag init -g main.go" writes "docs".
        return commands.any { it.joinToString(" ").startsWith(output) }
    }

    /** The `go install` argument for a generator. */
    private fun installable(program: String, files: ProjectFiles): String {
        // This is only reached for programs found in GENERATORS, so getValue does not throw.
        val candidates = GENERATORS.getValue(program)
        // A version that a file in the project already installs is preferred
        // over the latest one.
        for (path in files.under(dir).filter { !SkippedFolders.skipped(it) }) {
            for (command in ShellCommands.inFile(ProjectFiles.join(dir, path), files)) {
                if (command.take(2) != listOf("go", "install")) continue
                for (candidate in candidates) {
                    // The first candidate, in list order, that a project file installs with a
                    // pinned version wins, and its exact argument is reused.
                    command.drop(2).firstOrNull { it.startsWith("${candidate.path}@") }?.let { return it }
                }
            }
        }
        // Without a pinned version, the first candidate of the list is installed.
        return "${candidates.first().path}@latest"
    }

    private class Generator(val path: String)

    private companion object {
        /** Most packages worth naming before the rest collapse into a count. */
        const val MAX_NAMED = 4

        /** The step used when no make target makes a package. */
        val GO_GENERATE = listOf("go", "generate", "./...")

        /**
         * Keyed by the command name a recipe or directive runs; each list gives installable module
         * paths in order of preference.
         */
        val GENERATORS = mapOf(
            "swag" to listOf(Generator("github.com/swaggo/swag/cmd/swag")),
            "mockgen" to listOf(Generator("go.uber.org/mock/mockgen"), Generator("github.com/golang/mock/mockgen")),
            "stringer" to listOf(Generator("golang.org/x/tools/cmd/stringer")),
            "oapi-codegen" to listOf(Generator("github.com/oapi-codegen/oapi-codegen/v2/cmd/oapi-codegen")),
            "sqlc" to listOf(Generator("github.com/sqlc-dev/sqlc/cmd/sqlc")),
            "wire" to listOf(Generator("github.com/google/wire/cmd/wire")),
        )

        /** Folders a command writes without naming them, keyed by folder. */
        val OUTPUTS = mapOf("docs" to "swag init")
    }
}
