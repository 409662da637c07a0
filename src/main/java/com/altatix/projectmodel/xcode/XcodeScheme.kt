/*
 * Parses scheme XML text into an XcodeScheme, returning null when parsing fails or the root
 * element isn't Scheme. read takes only the first direct BuildAction and LaunchAction, gathers
 * blueprint names from every BuildableReference beneath them, and keeps launch arguments and
 * environment entries marked enabled. The private extension helpers hold no state and are called
 * only from read.
 */
package com.altatix.projectmodel.xcode

import com.altatix.projectmodel.SafeXml
import org.w3c.dom.Element

/**
 * A shared Xcode scheme (`xcshareddata/xcschemes/<name>.xcscheme`). The build and
 * launch actions name their targets through `BuildableReference` blueprint names.
 * Launch-time args/env only count when `isEnabled="YES"`. Tolerant: null when the
 * document isn't a scheme.
 */
data class XcodeScheme(
    val builds: List<String>,
    val launches: String?,
    val configuration: String?,
    val arguments: List<String>,
    val environment: Map<String, String>,
) {
    companion object {
        fun read(text: String): XcodeScheme? {
            val document = SafeXml.parse(text) ?: return null
            val root = document.documentElement ?: return null
            if (root.tagName != "Scheme") return null

            // Only direct children of the root are searched; a missing action leaves builds empty
            // and every launch field null or empty.
            val build = root.children("BuildAction").firstOrNull()
            val launch = root.children("LaunchAction").firstOrNull()
            val builds = build?.blueprints() ?: emptyList()
            // The first non-empty blueprint name in document order under LaunchAction, so a launch
            // referencing App then Tests gives App.
            val launches = launch?.blueprints()?.firstOrNull()
            // getAttribute returns an empty string for a missing attribute, so an absent and an
            // empty configuration both become null.
            val configuration = launch?.getAttribute("buildConfiguration")?.takeIf { it.isNotEmpty() }
            val arguments = launch?.enabled("CommandLineArguments", "CommandLineArgument")
                ?.map { it.getAttribute("argument") } ?: emptyList()
            // Missing key or value attributes become empty strings; with duplicate keys, associate
            // keeps the last enabled entry.
            val environment = launch?.enabled("EnvironmentVariables", "EnvironmentVariable")
                ?.associate { it.getAttribute("key") to it.getAttribute("value") } ?: emptyMap()
            return XcodeScheme(builds, launches, configuration, arguments, environment)
        }

        private fun Element.blueprints(): List<String> {
            // getElementsByTagName searches all descendants, unlike children, so references nested
            // inside intermediate elements are still found.
            val refs = getElementsByTagName("BuildableReference")
            return (0 until refs.length)
                .map { refs.item(it) as Element }
                .map { it.getAttribute("BlueprintName") }
                .filter { it.isNotEmpty() }
        }

        /** The items under [list] that are `item` elements with `isEnabled="YES"`. */
        private fun Element.enabled(list: String, item: String): List<Element> =
            children(list).flatMap { it.children(item) }.filter { it.getAttribute("isEnabled") == "YES" }

        /**
         * Direct child elements only; text and comment nodes are dropped by filterIsInstance.
         */
        private fun Element.children(tag: String): List<Element> {
            val children = childNodes
            return (0 until children.length)
                .map { children.item(it) }
                .filterIsInstance<Element>()
                .filter { it.tagName == tag }
        }
    }
}
