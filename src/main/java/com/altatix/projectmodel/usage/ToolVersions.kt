package com.altatix.projectmodel.usage

import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.PropertiesFile
import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.machine.JdkVendor
import com.altatix.projectmodel.version.Version
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * SDK versions, however this project pins them: asdf's .tool-versions, mise's config file (a [tools]
 * table in mise.toml or one of its other locations), SDKMAN's `java` line, or a single-purpose pin
 * like .nvmrc or .python-version.
 *
 * No version file means no pin: [of] returns an empty map.
 *
 * Every pin records where it was read. A value that names a channel or reference instead of a
 * version, or that cannot be parsed as a version, yields no pin.
 */
object ToolVersions {
    data class Pin(
        val kind: String,
        val version: Version,
        val vendor: String?,
        val evidence: Evidence,
    )

    // Tool names as written in mise and asdf, mapped to the kind of pin they declare.
    private val TOOLS = mapOf(
        "java" to "jdk",
        "nodejs" to "node",
        "node" to "node",
        "python" to "python",
        "golang" to "go",
        "go" to "go",
        "rust" to "rust",
    )

    // Plain version files: one pin per file, named by the file.
    private val SINGLE = listOf(
        ".java-version" to "jdk",
        ".go-version" to "go",
        ".nvmrc" to "node",
        ".node-version" to "node",
        ".python-version" to "python",
    )

    private val MISE = listOf(
        "mise.toml",
        ".mise.toml",
        ".config/mise.toml",
        "mise/config.toml",
        ".config/mise/config.toml",
    )

    // Written instead of a version: a moving channel, a ref, or "defer to whatever is installed".
    private val NAMES_NO_VERSION = listOf("lts", "latest", "system", "stable", "node", "ref:", "path:")

    private val TOML: TomlMapper = TomlMapper.builder().build()

    /** The pins in scope for [dir], the nearest one per kind. */
    fun of(dir: String, files: FolderView): Map<String, Pin> {
        /**
         * Within one directory the order of pinsIn decides which file wins. Since the walk goes
         * upwards and putIfAbsent keeps the first, a pin in a nearer directory always wins over
         * one further up.
         */
        val pins = LinkedHashMap<String, Pin>()
        for (at in files.upwards(dir)) {
            for (pin in pinsIn(at, files)) pins.putIfAbsent(pin.kind, pin)
        }
        return pins
    }

    /**
     * The pin of [kind] from the nearest .tool-versions or mise config, starting at [dir] and
     * walking upwards.
     */
    fun shared(dir: String, files: FolderView, kind: String): Pin? {
        for (at in files.upwards(dir))
            // Only .tool-versions and mise count here, so .sdkmanrc and single-purpose files are
            // never consulted. Within a directory, .tool-versions is checked before mise.
            for (pin in toolVersions(at, files) + mise(at, files))
                if (pin.kind == kind) return pin
        return null
    }

    private fun pinsIn(at: String, files: FolderView): List<Pin> =
        toolVersions(at, files) + mise(at, files) + sdkmanrc(at, files) +
            SINGLE.mapNotNull { (name, kind) -> single(at, files, name, kind) }

    private fun toolVersions(at: String, files: FolderView): List<Pin> {
        val path = ProjectFiles.join(at, ".tool-versions")
        val text = files.read(path) ?: return emptyList()
        return ToolVersionsFile.parse(text).mapNotNull { entry ->
            val kind = TOOLS[entry.tool] ?: return@mapNotNull null
            // parse only returns entries with at least one version, so first() cannot fail. Any
            // extra versions on the line are ignored.
            pin(kind, entry.versions.first(), Evidence(path, entry.line, "the project's .tool-versions"))
        }
    }

    private fun mise(at: String, files: FolderView): List<Pin> {
        // MISE is in precedence order. Only the first mise file that exists in a directory is
        // read.
        for (name in MISE) {
            val path = ProjectFiles.join(at, name)
            val text = files.read(path) ?: continue
            // An unparsable mise file ends the search for this directory; later names in MISE are
            // not tried.
            val root = runCatching { TOML.readTree(text) }.getOrNull() ?: return emptyList()
            val tools = root.path("tools") ?: return emptyList()
            return tools.properties().mapNotNull { (tool, spec) ->
                val kind = TOOLS[tool] ?: return@mapNotNull null
                val written = when {
                    spec.isString -> spec.asString()
                    // An array pin uses its first element; a table uses its "version" key. A
                    // non-string value, or any other shape, gives no pin.
                    spec.isArray -> spec.values().firstOrNull()?.written()
                    else -> spec.path("version").written()
                } ?: return@mapNotNull null
                // The tool is a key under the [tools] table.
                val line = TomlTree.parse(text)?.lineOf(listOf("tools"), tool)
                pin(kind, written, Evidence(path, line, "the project's $name"))
            }
        }
        return emptyList()
    }

    private fun JsonNode.written(): String? = if (isString) asString() else null

    private fun sdkmanrc(at: String, files: FolderView): List<Pin> {
        val path = ProjectFiles.join(at, ".sdkmanrc")
        val text = files.read(path) ?: return emptyList()
        val written = PropertiesFile.value(text, "java") ?: return emptyList()
        return listOfNotNull(pin("jdk", written, Evidence(path, PropertiesFile.lineOf(text, "java"), "SDKMAN's .sdkmanrc")))
    }

    private fun single(at: String, files: FolderView, name: String, kind: String): Pin? {
        val path = ProjectFiles.join(at, name)
        val text = files.read(path) ?: return null
        // Only the first line counts, trimmed.
        val written = text.lineSequence().firstOrNull()?.trim() ?: return null
        return pin(kind, written, Evidence(path, 1, "the project's $name"))
    }

    private fun pin(kind: String, written: String, evidence: Evidence): Pin? {
        // This is a prefix match on the lowercased value, so "lts/iron" or "ref:main" yield no
        // pin.
        if (NAMES_NO_VERSION.any { written.lowercase().startsWith(it) }) return null
        val version = Version.parse(written) ?: return null
        // The vendor token is everything before the version, falling back to the whole value.
        val vendor = if (kind == "jdk")
            // For "temurin-21.0.2", when the parsed version prints as "21.0.2", the token looked
            // up is "temurin-".
            JdkVendor.named(written.substringBefore(version.toString())) ?: JdkVendor.named(written)
        else null
        return Pin(kind, version, vendor, evidence)
    }
}
