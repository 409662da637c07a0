/*
 * Checks readers for three Swift manifests: `SwiftPackageManifest.read` for Package.swift, and
 * `TuistProject.read` and `TuistWorkspace.read` for Tuist. Each reader pulls names, products,
 * targets, dependencies or configurations from the source text, with 1-based lines where the
 * result records one. The Tuist readers return null when no `name:` is given, and the expected
 * lines count from the tools-version or import line after `trimIndent`.
 */
package com.altatix.projectmodel.swift

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SwiftManifestsTest {
    @Test
    fun `a package manifest gives its name, products, targets and dependencies`() {
        val manifest = SwiftPackageManifest.read(
            """
            // swift-tools-version:5.9
            import PackageDescription

            let package = Package(
                name: "Demo",
                products: [
                    .library(name: "DemoKit", targets: ["DemoKit", "Extra"]),
                    .executable(name: "demo", targets: ["cli"]),
                    .plugin(name: "GenPlugin", targets: ["Gen"]),
                ],
                dependencies: [
                    .package(url: "https://github.com/a/b.git", from: "1.2.0"),
                    .package(url: "https://github.com/c/d.git", exact: "2.0.0"),
                    .package(url: "https://github.com/e/f.git", branch: "main"),
                    .package(path: "../Local"),
                ],
                targets: [
                    .target(name: "DemoKit", dependencies: [.product(name: "B", package: "b")]),
                    .executableTarget(name: "cli"),
                    .testTarget(name: "DemoKitTests", dependencies: ["DemoKit"]),
                    .plugin(name: "Gen", capability: .buildTool()),
                    .macro(name: "Macros"),
                    .systemLibrary(name: "CSQLite"),
                    .binaryTarget(name: "Bin", path: "Bin.xcframework"),
                ]
            )
            """.trimIndent(),
        )
        // The name comes from the `Package(` call and not from the `// swift-tools-version`
        // comment.
        assertEquals("Demo", manifest.name)
        assertEquals(
            listOf(
                SwiftPackageProduct("library", "DemoKit", listOf("DemoKit", "Extra"), 7),
                SwiftPackageProduct("executable", "demo", listOf("cli"), 8),
                SwiftPackageProduct("plugin", "GenPlugin", listOf("Gen"), 9),
            ),
            manifest.products,
        )
        // Every target kind is kept, including plugin, macro, system library and binary targets,
        // in declaration order.
        assertEquals(
            listOf("target", "executableTarget", "testTarget", "plugin", "macro", "systemLibrary", "binaryTarget"),
            manifest.targets.map { it.kind },
        )
        // Only URL dependencies are listed, so the local `path:` package is dropped. The
        // requirement comes from `from:`, `exact:` or `branch:`, whichever is given.
        assertEquals(
            listOf(
                SwiftPackageDependency("https://github.com/a/b.git", "1.2.0", 12),
                SwiftPackageDependency("https://github.com/c/d.git", "2.0.0", 13),
                SwiftPackageDependency("https://github.com/e/f.git", "main", 14),
            ),
            manifest.dependencies,
        )
    }

    @Test
    fun `a Tuist project gives its targets and debug configurations`() {
        val project = TuistProject.read(
            """
            import ProjectDescription

            let project = Project(
                name: "App",
                settings: .settings(configurations: [
                    .debug(name: "Debug"),
                    .debug(name: .configuration("Staging")),
                    .release(name: "Release"),
                ]),
                targets: [
                    .target(
                        name: "App",
                        destinations: [.iPhone, .iPad],
                        product: .app,
                        bundleId: "io.tuist.App",
                        deploymentTargets: .iOS("17.0"),
                        dependencies: [.target(name: "Core")]
                    ),
                    Target.target(name: "Core", destinations: .iOS, product: .framework,
                                  deploymentTargets: .multiplatform(iOS: "16.0", macOS: "14.0")),
                    Target(name: "Legacy", platform: .iOS, product: .staticFramework),
                ]
            )
            """.trimIndent(),
        )!!
        assertEquals("App", project.name)
        // A target's line is where its `.target(` or `Target(` call starts (11, 19 and 21), not
        // its `name:` line. A single destination such as `.iOS` becomes a one-element set,
        // `.multiplatform` yields its iOS version, and the legacy `platform:` form counts as the
        // destinations, with no deployment target.
        assertEquals(
            listOf(
                TuistTarget("App", "app", setOf("iPhone", "iPad"), "17.0", 11),
                TuistTarget("Core", "framework", setOf("iOS"), "16.0", 19),
                TuistTarget("Legacy", "staticFramework", setOf("iOS"), null, 21),
            ),
            project.targets,
        )
        // `.debug(name: .configuration("Staging"))` counts the same as a plain string, and
        // `.release` is left out.
        assertEquals(listOf("Debug", "Staging"), project.debugConfigurations)
        // A project with no `name:` gives null.
        assertNull(TuistProject.read("let project = Project(targets: [])"))
    }

    @Test
    fun `a Tuist workspace gives its name`() {
        assertEquals(TuistWorkspace("Suite"), TuistWorkspace.read("let workspace = Workspace(name: \"Suite\", projects: [\"App\"])"))
        // A workspace without `name:` gives null as well.
        assertNull(TuistWorkspace.read("let workspace = Workspace(projects: [\"App\"])"))
    }
}
