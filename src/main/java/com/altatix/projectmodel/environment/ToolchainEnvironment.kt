package com.altatix.projectmodel.environment

import java.io.File
import java.nio.file.Path

/**
 * Turns chosen toolchain homes, keyed by kind, into environment variables for a child
 * process: JAVA_HOME, GOROOT and RUSTUP_TOOLCHAIN, plus the toolchains' bin directories
 * placed ahead of [path] on PATH.
 */
object ToolchainEnvironment {
    fun of(
        chosen: Map<String, String>,
        path: String? = System.getenv("PATH"),
    ): Map<String, String> {
        val env = mutableMapOf<String, String>()
        val bins = mutableListOf<String>()
        chosen["jdk"]?.let {
            env["JAVA_HOME"] = it
            bins += "$it/bin"
        }
        chosen["node"]?.let { bins += "$it/bin" }
        chosen["python"]?.let { bins += "$it/bin" }
        chosen["go"]?.let {
            env["GOROOT"] = it
            bins += "$it/bin"
        }
        chosen["rust"]?.let {
            // Only the last path segment is used, e.g. "/opt/toolchains/stable" gives "stable"; no
            // bin directory is added for it.
            env["RUSTUP_TOOLCHAIN"] = Path.of(it).fileName.toString()
        }
        // PATH is only set when some bin was added. The bins keep the order jdk, node, python, go,
        // so earlier ones win lookups. A blank PATH is dropped.
        if (bins.isNotEmpty()) {
            val current = path?.takeIf { it.isNotBlank() }
            env["PATH"] = (bins + listOfNotNull(current)).joinToString(File.pathSeparator)
        }
        return env
    }
}
