package com.altatix.projectmodel.python

/** A top-level `name = call(...)` statement of a Python source: the [name] bound, the [callee] called, and its [line]. */
public data class PythonAssignment(
    public val name: String,
    public val callee: String,
    public val line: Int,
)
