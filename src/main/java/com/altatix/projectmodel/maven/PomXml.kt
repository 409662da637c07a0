package com.altatix.projectmodel.maven

import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.SAXParserFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.Locator
import org.xml.sax.helpers.DefaultHandler

/**
 * XML read into a DOM whose elements remember the line they start on, with doctype
 * declarations and entity expansion disabled (XXE-safe, as `SafeXml`).
 */
object PomXml {

    private const val LINE = "line"

    /** The document element of [text], or null when it is not well-formed XML. */
    fun parse(text: String): Element? = runCatching {
        // The DOM is built from SAX events because only SAX hands out a Locator for line numbers.
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val factory = SAXParserFactory.newInstance()
        // Any DOCTYPE fails the parse, so the result is null. External entities and external DTD
        // access are also refused.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.isXIncludeAware = false
        val parser = factory.newSAXParser()
        parser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        parser.parse(InputSource(StringReader(text)), Builder(document))
        document.documentElement
    }.getOrNull()

    /** The line [element] starts on (1-based), when it was read by [parse]. */
    fun line(element: Element): Int? = element.getUserData(LINE) as? Int

    /** Builds the DOM from SAX events, stamping each element with its line. */
    private class Builder(private val document: Document) : DefaultHandler() {
        private var locator: Locator? = null
        private var current: Node = document

        override fun setDocumentLocator(locator: Locator) {
            this.locator = locator
        }

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
            val element = document.createElement(qName)
            for (i in 0 until attributes.length) element.setAttribute(attributes.getQName(i), attributes.getValue(i))
            // SAX reports where the start tag ends, so a tag spread over several lines is stamped
            // with its last. An unknown line leaves no stamp, and line() gives null.
            locator?.lineNumber?.takeIf { it > 0 }?.let { element.setUserData(LINE, it, null) }
            current.appendChild(element)
            current = element
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            // Walks back up, pairing each end tag with its start.
            current = current.parentNode
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // Text outside the root element is dropped, since a Document holds no text nodes.
            // Split chunks become separate text nodes that textContent joins.
            if (current !== document) current.appendChild(document.createTextNode(String(ch, start, length)))
        }
    }
}
