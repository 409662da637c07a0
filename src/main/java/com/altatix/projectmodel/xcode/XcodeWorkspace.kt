package com.altatix.projectmodel.xcode

import com.altatix.projectmodel.SafeXml
import org.w3c.dom.Element

/**
 * A classic multi-project Xcode workspace (`<name>.xcworkspace/contents.xcworkspacedata`).
 * It lists the `.xcodeproj` bundles it groups together by their `FileRef` paths.
 */
data class XcodeWorkspace(
    /** Relative `<name>.xcodeproj` paths the workspace grouped. */
    val projects: List<String>,
) {
    /** Whether this workspace grouped the `.xcodeproj` named [xcodeproj]. */
    fun lists(xcodeproj: String): Boolean = projects.any { it.substringAfterLast('/') == xcodeproj }

    companion object {
        const val CONTENTS = "contents.xcworkspacedata"
        private const val SUFFIX = ".xcworkspace"

        /**
         * Whether [path] is a classic workspace's `contents.xcworkspacedata`
         * (e.g. `Foo.xcworkspace/contents.xcworkspacedata`). The top-level
         * bundle must end in `.xcworkspace` and have a non-empty name before it.
         */
        fun isContents(path: String): Boolean {
            // Without a slash the bundle is the whole path, so the equality check fails.
            // "Foo.xcworkspace/contents.xcworkspacedata" passes. ".xcworkspace/..." and
            // "a/Foo.xcworkspace/..." do not.
            val bundle = path.substringBefore('/')
            return bundle.length > SUFFIX.length &&
                bundle.endsWith(SUFFIX) && path == "$bundle/$CONTENTS"
        }

        /** Parse a `contents.xcworkspacedata` document, or null if it isn't a workspace. */
        fun read(text: String): XcodeWorkspace? {
            val document = SafeXml.parse(text) ?: return null
            val root = document.documentElement ?: return null
            if (root.tagName != "Workspace") return null

            // FileRefs are collected from anywhere in the document, including inside nested
            // Groups.
            val projects = SafeXml.elements(root.ownerDocument, "FileRef").mapNotNull { ref ->
                val path = ref.path() ?: return@mapNotNull null
                // A trailing slash is tolerated, but the path is stored without it.
                if (path.removeSuffix("/").endsWith(".xcodeproj")) path.removeSuffix("/") else null
            }
            return XcodeWorkspace(projects)
        }

        /**
         * Resolve a `FileRef`'s path. Any location kind other than `group:` is
         * used as-is. A `group:` location is prefixed with the non-empty
         * `group:` locations of its enclosing `Group` elements, outermost first,
         * stopping at the first enclosing group whose location isn't `group:`.
         */
        private fun Element.path(): String? {
            val (kind, value) = location() ?: return null
            if (kind != "group") return value

            // Ancestors are walked innermost first. Ancestors that aren't Groups, or Groups
            // without a location, don't stop the walk. Reversing gives outermost first: group
            // "Apps" around "group:Foo.xcodeproj" yields "Apps/Foo.xcodeproj".
            val parts = generateSequence(parentNode as? Element) { it.parentNode as? Element }
                .filter { it.tagName == "Group" }.mapNotNull { it.location() }
                .takeWhile { it.first == "group" }.map { it.second }
                .filter { it.isNotEmpty() }.toList().asReversed()
            return (parts + value).joinToString("/")
        }

        /** A `kind:value` location attribute, or null if absent/malformed. */
        private fun Element.location(): Pair<String, String>? {
            val location = getAttribute("location")
            // The split is at the first colon only, so the value may itself contain colons. An
            // absent attribute reads as empty and yields null.
            return if (':' in location) location.substringBefore(':') to location.substringAfter(':') else null
        }
    }
}
