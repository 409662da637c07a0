/*
 * Parses XML text into a DOM with doctype declarations refused, returning null on any failure, and
 * reads elements and their value attributes from that DOM.
 */
package com.altatix.projectmodel

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * XML parsing with doctype declarations and entity expansion disabled (XXE-safe).
 */
object SafeXml {

    /**
     * Any exception, including the one raised for a document that declares a doctype, becomes
     * null.
     */
    fun parse(text: String): Document? = runCatching {
        val factory = DocumentBuilderFactory.newInstance()
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        factory.newDocumentBuilder().parse(InputSource(StringReader(text)))
    }.getOrNull()

    fun elements(document: Document, tag: String): List<Element> {
        val nodes = document.getElementsByTagName(tag)
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    /** `<parent><${tag} value="..."/></parent>`-style: read a string from `<tag value=...>`. */
    fun value(parent: Element, tag: String): String? {
        val element = parent.getElementsByTagName(tag).item(0) ?: return null
        // Only the first matching descendant at any depth is read, and an absent or empty
        // attribute both give null.
        return (element as Element).getAttribute("value")?.ifEmpty { null }
    }
}
