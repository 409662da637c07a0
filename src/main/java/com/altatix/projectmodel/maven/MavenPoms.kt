package com.altatix.projectmodel.maven

import com.altatix.projectmodel.ProjectFiles
import org.w3c.dom.Element

/** The poms of a checkout, read once each, and properties looked up through their parents. */
class MavenPoms(private val files: ProjectFiles) {

    /** One pom: its path, its `<properties>`, the line of each, and where its parent pom is. */
    class Pom(
        val path: String,
        val properties: Map<String, String>,
        val propertyLines: Map<String, Int?>,
        val parent: String?,
    )

    /**
     * Caches null too, so a missing or broken pom is read once.
     */
    private val read = HashMap<String, Pom?>()

    /** The pom at [manifest], or null when it is missing or not XML. */
    fun pom(manifest: String): Pom? = read.getOrPut(manifest) {
        val root = files.read(manifest)?.let(PomXml::parse) ?: return@getOrPut null
        val properties = LinkedHashMap<String, String>()
        val lines = HashMap<String, Int?>()
        root.child("properties")?.let { block ->
            block.children().forEach {
                // Values are trimmed; a repeated tag keeps its last value.
                properties[it.tagName] = it.textContent.trim()
                lines[it.tagName] = PomXml.line(it)
            }
        }
        Pom(manifest, properties, lines, root.child("parent")?.let { parentPath(manifest, it) })
    }

    /** [name] as [pom] declares it, else as the nearest parent up its chain does: the declaring pom and the value. */
    fun property(pom: Pom, name: String): Pair<Pom, String>? {
        // seen stops a parent chain that loops back, ending with null.
        val seen = HashSet<String>()
        var at: Pom? = pom
        while (at != null && seen.add(at.path)) {
            // The nearest declaring pom wins over its parents.
            at.properties[name]?.let { return at to it }
            at = at.parent?.let(::pom)
        }
        return null
    }

    // `<relativePath>` names the parent's pom or its folder, `../pom.xml` when absent; empty means none in the checkout.
    private fun parentPath(manifest: String, parent: Element): String? {
        // With no relativePath, Maven's default is `../pom.xml`; an empty relativePath means no
        // parent in the checkout.
        val relative = parent.child("relativePath")?.textContent?.trim() ?: "../pom.xml"
        if (relative.isEmpty()) return null
        // A folder gets `/pom.xml` appended. For `app/pom.xml` with `../parent`: [app] is popped,
        // then `parent/pom.xml` results.
        val target = if (relative.endsWith(".xml")) relative else "${relative.trimEnd('/')}/pom.xml"
        val parts = ArrayList(ProjectFiles.parent(manifest).split('/').filter(String::isNotEmpty))
        for (part in target.split('/')) {
            when (part) {
                "", "." -> {}
                ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.size - 1)
                else -> parts.add(part)
            }
        }
        return parts.joinToString("/")
    }

    /**
     * Only element children count; text, comments and other nodes are skipped.
     */
    private fun Element.children(): List<Element> =
        (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }

    private fun Element.child(tag: String): Element? = children().firstOrNull { it.tagName == tag }
}
