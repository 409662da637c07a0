/*
 * Rewrites conda-style Python specs into pip-style syntax and hands them to PythonRange. It drops
 * a leading python word, keeps the first space-separated token and converts each comma-separated
 * part. An empty spec or * gives null.
 */
package com.altatix.projectmodel.version

/** Conda specs: `==3.11`, `>=3.11`, a bare `3.11`. */
internal object CondaRange {
	fun parse(spec: String): VersionRange? {
		val cleaned = spec.trim().removePrefix("python")
			.trim().substringBefore(' ').ifEmpty { spec.trim().substringAfter(' ', "") }.trim()
		if (cleaned.isEmpty() || cleaned == "*") return null
		return PythonRange.parse(cleaned.split(',').joinToString(",") { one(it.trim()) })
	}

	private fun one(word: String): String = when {
		word.startsWith("==") -> word
		word.startsWith("=") -> "==${line(word.drop(1))}"
		// For example, 3.11 becomes ==3.11.*, while 3.11.4 and 3.11.* stay exact as ==3.11.4 and
		// ==3.11.*.
		word.firstOrNull()?.isDigit() == true ->
			if (word.count { it == '.' } >= 2 || word.endsWith(".*")) "==$word" else "==${line(word)}"
		else -> word
	}

	// `3.11` means the 3.11 line, not exactly 3.11.0
	private fun line(v: String) = if (v.endsWith(".*")) v else "$v.*"
}
