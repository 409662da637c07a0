package com.altatix.projectmodel.swift

/**
 * A parsed `Package.swift`: the package name, the declared products and targets, and the remote
 * package dependencies.
 */
data class SwiftPackageManifest(
    val name: String?,
    val products: List<SwiftPackageProduct>,
    val targets: List<SwiftPackageTarget>,
    val dependencies: List<SwiftPackageDependency>,
) {
    companion object {
        /**
         * `plugin` appears in both sets, so isProduct decides which list a plugin call lands in.
         */
        val PRODUCT_KINDS = setOf("executable", "library", "plugin")
        val TARGET_KINDS = setOf(
            "target", "executableTarget", "testTarget", "macro",
            "plugin", "systemLibrary", "binaryTarget",
        )

        /** Reads [text] as one package manifest. */
        fun read(text: String): SwiftPackageManifest {
            val tree = SwiftCall.parse(text)
            // Only the first non-implicit `Package` call supplies the name; with none, the name is
            // null.
            val packageCall = SwiftCall.all(tree).firstOrNull { !it.implicit && it.callee == "Package" }
            val declared = SwiftCall.declared(tree) {
                // Requiring a string name here is what keeps the `!!` on callee and name below
                // from throwing; calls whose name is not a string are dropped.
                it.implicit && it.string("name") != null && (it.callee in PRODUCT_KINDS || it.callee in TARGET_KINDS)
            }
            return SwiftPackageManifest(
                name = packageCall?.string("name"),
                products = declared.filter(::isProduct).map {
                    SwiftPackageProduct(it.callee!!, it.string("name")!!, it.strings("targets"), it.nameLine())
                },
                targets = declared.filterNot(::isProduct).map {
                    SwiftPackageTarget(it.callee!!, it.string("name")!!, it.nameLine())
                },
                dependencies = SwiftCall.all(tree).filter { it.implicit && it.callee == "package" }.mapNotNull { call ->
                    val url = call.string("url") ?: return@mapNotNull null
                    // The version is the first of `from`, `exact` or `branch` that is present, or
                    // null when none is; a `.package` call without a `url` is skipped entirely.
                    SwiftPackageDependency(url, call.string("from") ?: call.string("exact") ?: call.string("branch"), call.line)
                }.toList(),
            )
        }

        // A `.plugin` call counts as a product only when it lists its targets; otherwise it is a plugin target.
        private fun isProduct(call: SwiftCall): Boolean =
            call.callee == "executable" || call.callee == "library" ||
                (call.callee == "plugin" && call.has("targets"))

        // The line of the `name:` argument, falling back to the call's own line.
        private fun SwiftCall.nameLine(): Int = argument("name")?.startLine ?: line
    }
}
