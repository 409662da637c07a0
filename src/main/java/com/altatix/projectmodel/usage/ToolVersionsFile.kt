package com.altatix.projectmodel.usage

/** asdf's `.tool-versions`: `<tool> <version> [<version> ...]`, one tool per line, `#` comments. */
object ToolVersionsFile {
    data class Entry(val tool: String, val versions: List<String>, val line: Int)

    fun parse(text: String): List<Entry> =
        text.lines().mapIndexedNotNull { index, line ->
            val words = line.substringBefore('#').split(' ', '\t').filter { it.isNotEmpty() }
            /**
             * A tool with no version is skipped. Line numbers start at 1.
             */
            if (words.size < 2) null else Entry(words.first(), words.drop(1), index + 1)
        }
}
