package com.altatix.projectmodel.machine

import java.nio.file.Path

/** A variable naming an install's home; finds nothing when it is unset or blank. */
class HomeVariable(private val name: String) : Location {
    override fun candidates(context: FinderContext): List<Candidate> =
        context.environment[name]?.takeIf { it.isNotBlank() }?.let {
            // The source is the variable's own name, such as GOROOT; the path is used as written.
            listOf(Candidate(Path.of(it), name))
        } ?: emptyList()
}
