// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: a small hand-written
// parser of java-properties files giving the node kinds that PropertiesFile reads.
package com.altatix.sourceparser

/**
 * `file` holds `property` and `comment` (`#` or `!`). A property holds its `key` and, when it has one, its `value`;
 * `=`, `:` or whitespace separates them, and a line ending in a backslash continues on the next one. A malformed
 * `\uXXXX` escape, which java.util.Properties refuses, is an error.
 */
internal object PropertiesGrammar {
    fun parse(text: String): SyntaxTree {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // One character a byte (ISO-8859-1), so string offsets are UTF-8 byte offsets.
        val s = String(bytes, Charsets.ISO_8859_1)
        val byteText = ByteText(s)
        fun node(kind: String, from: Int, to: Int) = byteText.node(kind, from, to)
        fun blank(c: Char) = c == ' ' || c == '\t' || c == '\u000c'
        fun lineBreak(c: Char) = c == '\n' || c == '\r'

        val root = node("file", 0, s.length)
        var error = false
        var i = 0
        while (i < s.length) {
            while (i < s.length && (blank(s[i]) || lineBreak(s[i]))) i++
            if (i >= s.length) break
            val start = i
            if (s[i] == '#' || s[i] == '!') {
                while (i < s.length && !lineBreak(s[i])) i++
                root.add(node("comment", start, i))
                continue
            }
            // The logical line: a backslash escapes the next character, and a line break after it continues the line.
            var keyEnd = -1
            var valueStart = -1
            var separated = false
            while (i < s.length && !lineBreak(s[i])) {
                val c = s[i]
                if (keyEnd < 0 && (c == '=' || c == ':' || blank(c))) {
                    keyEnd = i
                    separated = c != ' ' && c != '\t' && c != '\u000c'
                    i++
                    continue
                }
                if (keyEnd >= 0 && valueStart < 0) {
                    if (blank(c)) { i++; continue }
                    if (!separated && (c == '=' || c == ':')) { separated = true; i++; continue }
                    valueStart = i
                }
                if (c == '\\' && i + 1 < s.length) {
                    if (s[i + 1] == 'u' && !(i + 6 <= s.length && s.substring(i + 2, i + 6).all { it.lowercaseChar() in "0123456789abcdef" })) error = true
                    i += if (s.startsWith("\r\n", i + 1)) 3 else 2
                    // A continued line's leading whitespace is no part of it.
                    if (lineBreak(s[i - 1])) while (i < s.length && blank(s[i])) i++
                    continue
                }
                i++
            }
            val property = node("property", start, i)
            property.add(node("key", start, if (keyEnd < 0) i else keyEnd))
            if (valueStart >= 0) property.add(node("value", valueStart, i))
            root.add(property)
        }
        return SyntaxTree(root, bytes, error)
    }
}
