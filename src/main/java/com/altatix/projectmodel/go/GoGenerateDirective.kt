package com.altatix.projectmodel.go

import com.altatix.projectmodel.ProjectFiles

/** A `//go:generate` directive, with the folder it places its output in. */
data class GoGenerateDirective(val program: String, val output: String?, val from: String) {

    companion object {

        private const val PREFIX = "//go:generate "

        private val OUTPUT_FLAGS = listOf("-destination", "--destination", "-output", "--output", "-o")

        /** Read the file-level directives. */
        fun read(file: String, text: String): List<GoGenerateDirective> = read(file, GoSource.parse(text))

        fun read(file: String, source: GoSource): List<GoGenerateDirective> {
            val from = ProjectFiles.parent(file)

            return source.comments.filter { it.startsWith(PREFIX) }.mapNotNull { comment ->
                val command = comment.removePrefix(PREFIX).trim()
                val words = command.split(' ', '\t').filter { it.isNotEmpty() }
                val program = words.firstOrNull() ?: return@mapNotNull null
                GoGenerateDirective(program, output(words, from), from)
            }
        }

        /**
         * Find where the directive put its output.
         *
         * Output is named by a flag, either joined (`-destination=out/file.pb.go`) or as the
         * next word (`-destination out/dir`). A value that looks like a Go file, or whose last
         * element contains `$`, is treated as a file and only its folder is kept.
         */
        private fun output(words: List<String>, from: String): String? {
            for ((index, word) in words.withIndex()) {
                val flag = OUTPUT_FLAGS.firstOrNull { word == it || word.startsWith("$it=") }
                if (flag != null) {
                    val raw = if (word == flag) words.getOrNull(index + 1) else word.substringAfter('=')
                    raw ?: continue
                    val path = raw.trim('"', '\'')
                    val folder = if (path.endsWith(".go") || path.substringAfterLast('/').contains('$')) {
                        ProjectFiles.parent(path)
                    } else {
                        path
                    }
                    return normalize(if (from.isEmpty()) folder else "$from/$folder")
                }
            }

            return null
        }

        private fun normalize(path: String): String? {
            val parts = ArrayDeque<String>()

            for (part in path.split('/')) {
                when (part) {
                    "", "." -> Unit
                    ".." -> if (parts.isEmpty()) return null else parts.removeLast()
                    else -> parts.addLast(part)
                }
            }

            return parts.joinToString("/").ifEmpty { null }
        }
    }
}
