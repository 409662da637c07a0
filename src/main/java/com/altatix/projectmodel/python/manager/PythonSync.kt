package com.altatix.projectmodel.python.manager

/**
 * How to build a tool's environment: a command as [words], or a [script].
 * Its [script] wins over [words].
 */
data class PythonSync(
    val words: List<String> = emptyList(),
    val script: String? = null,
) {
    /** One line to run: the lines of [script] joined with `&&`, or else [words] joined with spaces. */
    val text: String get() = script?.lines()?.joinToString(" && ") ?: words.joinToString(" ")
}
