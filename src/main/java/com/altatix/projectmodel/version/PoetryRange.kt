package com.altatix.projectmodel.version

/**
 * Poetry requirement syntax, translated into a PEP 440 expression for [PythonRange]:
 * `^` becomes the range up to the bump of the first non-zero component, `~` the range
 * up to the bump of the second component. Only the first `||` alternative is kept.
 */
object PoetryRange {

    fun parse(text: String): VersionRange {
        // Later alternatives are dropped, so `^1 || ^2` admits nothing from 2 up.
        val set = text.split("||").first()
        val translated = set.split(',').joinToString(",") { one(it.trim()) }
        return PythonRange.parse(translated)
    }

    private fun one(token: String): String {
        val body = token.drop(1).trim()
        return when {
            token.startsWith("^") -> Version.parse(body)?.let { ">=$body,<${caret(it)}" } ?: token
            token.startsWith("~") && !token.startsWith("~=") ->
                Version.parse(body)?.let { ">=$body,<${tilde(it)}" } ?: token
            token == "*" -> ">=0"
            // A bare version is an exact pin: `1.2` becomes `==1.2`.
            token.firstOrNull()?.isDigit() == true -> "==$token"
            else -> token
        }
    }

    private fun caret(v: Version): String {
        val parts = v.parts
        // `^1.2.3` gives <2 and `^0.2.3` gives <0.3; with all zeros the last is bumped, so `^0.0`
        // gives <0.1.
        val first = parts.indexOfFirst { it != 0 }.let { if (it < 0) parts.size - 1 else it }
        return (parts.take(first) + (parts[first] + 1)).joinToString(".")
    }

    private fun tilde(v: Version): String {
        val parts = v.parts
        // `~1.2.3` gives <1.3; `~1` gives <2.
        return if (parts.size == 1) "${parts[0] + 1}" else "${parts[0]}.${parts[1] + 1}"
    }
}
