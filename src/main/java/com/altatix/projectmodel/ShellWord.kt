package com.altatix.projectmodel

/** One shell word: its source text, its literal value when fixed, and whether it contains a substitution. */
data class ShellWord(
    val text: String,
    val literal: String?,
    val substitutes: Boolean,
)
