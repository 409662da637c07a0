/*
 * Collects the versions that installed version managers fall back to, each as a Usage of DEFAULT
 * weight. usages checks sources in a fixed order: sdkman's current link, then the nvm, pyenv, jenv
 * and goenv files through versionFile, then asdf's .tool-versions and mise's config.toml. Each
 * source is optional: when context.text gives null, the source adds nothing. Tool names from asdf
 * and mise map through TOOLS, and unknown tools or versions Version.parse rejects are dropped.
 */
package com.altatix.projectmodel.usage

import com.altatix.projectmodel.machine.JdkVendor
import com.altatix.projectmodel.version.Version
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Version managers remember what you installed most.
 *
 * sdkman's `current` symlink and each manager's own `default`/`global`
 * file name the version the manager falls back to.
 */
class ManagerDefaults : UsageSource {
    override fun usages(context: UsageContext): List<Usage> {
        val managers = context.managers
        val found = mutableListOf<Usage>()

        // sdkman points `current` at the candidate it uses; the home is the
        // link's target, the evidence is the link itself
        val sdkman = managers.sdkman.resolve("candidates/java/current")
        if (Files.exists(sdkman)) {
            // toRealPath follows the link to the real install; if that fails, the link path itself
            // becomes the home.
            val real = runCatching { sdkman.toRealPath() }.getOrDefault(sdkman)
            found += Usage(
                kind = "jdk",
                weight = Usage.DEFAULT,
                why = "SDKMAN's default",
                home = real.toString(),
                file = context.shown(sdkman),
            )
        }

        versionFile(context, found, "node", managers.nvm.resolve("alias/default"), "nvm's default")
        versionFile(context, found, "python", managers.pyenv.resolve("version"), "pyenv's global version")
        versionFile(context, found, "jdk", managers.jenv.resolve("version"), "jenv's global version")
        versionFile(context, found, "go", managers.goenv.resolve("version"), "goenv's global version")

        // asdf's globals: the first version listed in each entry for a known tool
        val asdf = context.home.resolve(".tool-versions")
        context.text(asdf)?.let { text ->
            ToolVersionsFile.parse(text).forEach { entry ->
                val kind = TOOLS[entry.tool] ?: return@forEach
                // Only the first listed version counts, so `java 21 17` yields 21.
                val version = entry.versions.first()
                val parsed = Version.parse(version) ?: return@forEach
                found += Usage(
                    kind = kind,
                    weight = Usage.DEFAULT,
                    why = "asdf's global version",
                    version = parsed,
                    vendor = if (kind == "jdk") JdkVendor.named(version) else null,
                    file = "~/.tool-versions",
                    line = entry.line,
                )
            }
        }

        // mise's globals live under [tools], as a string or a list of strings
        val mise = managers.miseConfig.resolve("config.toml")
        context.text(mise)?.let { text ->
            val tree = runCatching { TOML.readTree(text) }.getOrNull() ?: return@let
            val tools = tree.path("tools") ?: return@let
            tools.properties()?.forEach { (name, spec) ->
                val kind = TOOLS[name] ?: return@forEach
                // For a list such as ["20", "18"] the first element is used; a non-string value,
                // like an inline table, is skipped by the next line.
                val first = if (spec.isArray) spec.values().firstOrNull() else spec
                val version = first?.takeIf { it.isString }?.asString() ?: return@forEach
                val parsed = Version.parse(version) ?: return@forEach
                found += Usage(
                    kind = kind,
                    weight = Usage.DEFAULT,
                    why = "mise's global version",
                    version = parsed,
                    vendor = if (kind == "jdk") JdkVendor.named(version) else null,
                    file = context.shown(mise),
                )
            }
        }

        return found
    }

    private fun versionFile(context: UsageContext, usages: MutableList<Usage>, kind: String, path: Path, why: String) {
        val text = context.text(path) ?: return
        val (index, line) = text.lineSequence().map { it.trim() }.withIndex().firstOrNull { it.value.isNotEmpty() }
            ?: return
        // `lts/...` is an alias, not a version; leave those unpinned
        if (line.startsWith("lts") || line == "system") return
        val version = Version.parse(line) ?: return
        usages += Usage(
            kind = kind,
            weight = Usage.DEFAULT,
            why = why,
            version = version,
            vendor = if (kind == "jdk") JdkVendor.named(line) else null,
            file = context.shown(path),
            line = index + 1,
        )
    }

    /**
     * Maps asdf and mise tool names onto Usage kinds, accepting both spellings for node and go.
     */
    private companion object {
        private val TOOLS = mapOf(
            "java" to "jdk",
            "nodejs" to "node", "node" to "node",
            "python" to "python",
            "golang" to "go", "go" to "go",
        )
        /**
         * Built once and shared by every call to usages.
         */
        private val TOML = TomlMapper.builder().build()
    }
}
