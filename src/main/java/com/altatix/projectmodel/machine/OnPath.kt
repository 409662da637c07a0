package com.altatix.projectmodel.machine

/** The install of the [program] found on PATH: the folder above its `bin`, links resolved. */
class OnPath(private val program: String) : Location {
    override fun candidates(context: FinderContext): List<Candidate> {
        val found = context.program(program) ?: return emptyList()
        // Links are resolved first, so a linked `/usr/bin/go` leads to the real install. Home is
        // two folders up from the program (home/bin/program); too shallow gives nothing.
        val home = context.real(found).parent?.parent ?: return emptyList()
        return listOf(Candidate(home, "PATH"))
    }
}
