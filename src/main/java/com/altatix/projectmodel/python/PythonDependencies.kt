package com.altatix.projectmodel.python

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.python.manager.PythonProjectView
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * The names a Python project *declares* it depends on, gathered from its manifests.
 *
 * Names are normalised (lowercased, separators folded), so "python_dotenv" matches
 * "python-dotenv". Only the declared requirements as written are read, not any lockfile.
 */
object PythonDependencies {
    private val YAML = YAMLMapper()

    /**
     * Every dependency name [project] declares, normalised. [listing] is the project's own folder
     * listing; it is used only to find the requirements files to read.
     */
    fun declared(project: PythonProjectView, listing: List<String> = emptyList()): Set<String> {
        val out = mutableSetOf<String>()
        // Arrays of requirement strings.
        val specs: (JsonNode?) -> Unit = { node ->
            if (node != null && node.isArray) {
                // Entries that aren't strings or don't parse as a requirement are skipped one by
                // one, so a single odd entry never drops the rest of the list.
                for (spec in node.values()) if (spec.isString) out += requirement(spec.asString() ?: continue) ?: continue
            }
        }

        // Tables whose keys ARE the names, not requirement strings.
        val keys: (JsonNode?) -> Unit = { node ->
            if (node != null && node.isObject) node.propertyNames().forEach { out += normalize(it) }
        }

        // `path` yields a missing node rather than null, and a missing node has no values, so
        // absent tables simply add nothing.
        project.pyproject?.let { toml ->
            val pep621 = toml.path("project")
            specs(pep621.path("dependencies"))
            pep621.path("optional-dependencies").values().forEach(specs)
            // `[dependency-groups]`: named lists of requirement strings.
            toml.path("dependency-groups").values().forEach(specs)

            val tool = toml.path("tool")
            specs(tool.path("uv").path("dev-dependencies"))

            val poetry = tool.path("poetry")
            keys(poetry.path("dependencies"))
            keys(poetry.path("dev-dependencies"))
            poetry.path("group").values().forEach { keys(it.path("dependencies")) }

            // PDM's dev-dependencies is a table of named groups, each a list of requirement
            // strings, hence one `specs` call per group.
            tool.path("pdm").path("dev-dependencies").values().forEach(specs)

            hatch(tool.path("hatch").path("envs"), specs)

            pixi(tool.path("pixi"), keys)
        }

        // Hatch can also live in its own file.
        project.here("hatch.toml")?.let { project.toml(it)?.let { doc -> hatch(doc.path("envs"), specs) } }

        // pixi's own manifest.
        project.here("pixi.toml")?.let { project.toml(it)?.let { doc -> pixi(doc, keys) } }

        // Pipenv: `[packages]` tables keyed by name.
        project.here("Pipfile")?.let { path ->
            project.toml(path)?.let { doc ->
                keys(doc.path("packages"))
                keys(doc.path("dev-packages"))
            }
        }

        // setuptools: INI rather than TOML, so a different parser.
        project.here("setup.cfg")?.let { project.files.read(it) }?.let { text ->
            PythonIni.parse(text).let { ini ->
                ini.value("options", "install_requires")?.let { spec -> out += names(spec) }
                // Each key here is an extra's name and its value is a multi-line list of
                // requirements, so only the values are parsed.
                ini.sections["options.extras_require"]?.values?.let { extras -> out += extras.flatMap(::names) }
            }
        }

        // Conda: a YAML manifest.
        (project.here("environment.yml") ?: project.here("environment.yaml"))
            ?.let { project.files.read(it) }
            ?.let { conda(it, out) }

        // requirements.txt and its variants.
        for (file in listing.filter(::isRequirements)) {
            project.files.read(ProjectFiles.join(project.dir, file))?.let { out += names(it) }
        }

        // Names from every manifest merge into one set, so a package declared in several places
        // appears once.
        return out
    }

    /** Whether [declared] (from [declared]) lists [name], after the same normalisation. */
    fun has(declared: Set<String>, name: String): Boolean = normalize(name) in declared

    /** Lowercased, with runs of `-`, `.` and `_` folded to a single `-` (PEP 503 normalisation). */
    fun normalize(name: String): String = buildString {
        // Example: "Python__Dotenv.x" becomes "python-dotenv-x". Leading or trailing separators
        // stay as a single '-', and an empty name stays empty.
        var wroteSep = false
        for (ch in name.lowercase()) {
            when (ch) {
                '-', '.', '_' -> { if (!wroteSep) append('-'); wroteSep = true }
                else -> { append(ch); wroteSep = false }
            }
        }
    }

    /** The normalised name at the start of a requirement string, or null if it isn't one. */
    fun requirement(spec: String): String? = Requirements.of(spec)?.name?.let { normalize(it) }

    /** Every environment's `dependencies` and `extra-dependencies` (Hatch keeps extras separate). */
    private fun hatch(envs: JsonNode, specs: (JsonNode?) -> Unit) {
        envs.values().forEach { env ->
            specs(env.path("dependencies"))
            specs(env.path("extra-dependencies"))
        }
    }

    /** pixi keeps its dependencies at the top level and per `[feature.<name>]`. */
    private fun pixi(table: JsonNode, keys: (JsonNode?) -> Unit) {
        (listOf(table) + table.path("feature").values()).forEach { at ->
            keys(at.path("dependencies"))
            keys(at.path("pypi-dependencies"))
        }
    }

    /**
     * Conda environment.yml dependencies: top-level entries are spec strings, and the `- pip:`
     * subsection holds requirement strings too.
     */
    private fun conda(text: String, found: MutableSet<String>) {
        // Unparseable YAML contributes nothing rather than failing the whole scan.
        val doc = runCatching { YAML.readTree(text) }.getOrNull() ?: return
        for (entry in doc.path("dependencies").values()) {
            if (entry.isString) {
                requirement(entry.asString())?.let { found += it }
            } else {
                // Non-string entries are mappings; only a `pip` key yields names, and any other
                // key reads as missing and adds nothing.
                entry.path("pip").values()
                    .mapNotNull { pip -> pip.takeIf { it.isString }?.asString()?.let { requirement(it) } }
                    .forEach { found += it }
            }
        }
    }

    /** Normalised names for each requirement in [text]. */
    private fun names(text: String): List<String> = Requirements.parse(text).map { normalize(it.name) }

    /**
     * `requirements.txt` and its variants (`.txt` or `.in`), at the root when the name contains
     * "requirements", or anywhere directly under `requirements/`.
     */
    private fun isRequirements(path: String): Boolean {
        // Examples: "requirements-dev.txt" and "requirements/base.in" match, but
        // "docs/requirements.txt" and "requirements/sub/x.txt" do not.
        val name = path.substringAfterLast('/')
        // A root-level name has no '/', so the empty default marks it as being at the root.
        val dir = path.substringBeforeLast('/', "")
        return (name.endsWith(".txt") || name.endsWith(".in")) &&
            ((dir.isEmpty() && "requirements" in name) || dir == "requirements")
    }
}
