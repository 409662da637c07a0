package com.altatix.projectmodel.machine

import com.altatix.projectmodel.SafeXml
import java.nio.file.Files
import java.nio.file.Path

/** The SDKs JetBrains IDEs keep in `options/jdk.table.xml` under the user's JetBrains config folders. */
object JetBrainsSdks {

    data class Sdk(val name: String, val type: String, val home: Path)

    /** The config folders of each IDE and version live under these, relative to the home folder. */
    private val ROOTS = listOf(".config/JetBrains", "Library/Application Support/JetBrains")

    /** Every SDK of every IDE configuration under [home], newest configuration names first. */
    fun of(home: Path): List<Sdk> =
        ROOTS.map(home::resolve)
            .flatMap { root ->
                runCatching { Files.list(root).use { it.toList() } }.getOrDefault(emptyList()).sortedDescending()
            }
            .flatMap { config -> read(config.resolve("options/jdk.table.xml"), home) }

    private fun read(table: Path, home: Path): List<Sdk> {
        val text = runCatching { Files.readString(table) }.getOrNull() ?: return emptyList()
        val document = SafeXml.parse(text) ?: return emptyList()
        return SafeXml.elements(document, "jdk").mapNotNull { jdk ->
            val name = SafeXml.value(jdk, "name") ?: return@mapNotNull null
            val path = SafeXml.value(jdk, "homePath") ?: return@mapNotNull null
            Sdk(name, SafeXml.value(jdk, "type").orEmpty(), Path.of(path.replace("\$USER_HOME\$", home.toString())))
        }
    }
}
