package com.altatix.client.request

/** A run configuration the client creates: its [label], what it launches, and the folder it runs in. */
data class RunConfigurationRequest(val label: String, val launch: RunLaunch, val chdir: String)

/** What a run configuration starts: a program with its arguments, or a script in a language through an interpreter. */
data class RunLaunch(
    val executable: String? = null,
    val arguments: List<String> = emptyList(),
    val language: String? = null,
    val script: String? = null,
    val interpreter: String? = null,
)
