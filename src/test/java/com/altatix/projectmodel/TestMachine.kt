package com.altatix.projectmodel

import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.machine.Machine
import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/** A machine of the test's own: the installs it lists, the programs on its PATH, and its terminal's variables. */
class TestMachine(
    private val listed: List<Install> = emptyList(),
    private val programs: Set<String> = emptySet(),
    private val variables: Map<String, String> = emptyMap(),
    override val home: Path = Path.of("/home/test"),
) : Machine {
    override suspend fun installs(kind: String, project: Path?): List<Install> = listed.filter { it.kind == kind }

    override fun program(name: String): Path? = if (name in programs) Path.of("/usr/bin", name) else null

    override suspend fun terminal(): Map<String, String> = variables

    override fun forget() {}

    companion object {
        /** An install of [kind] at [version], in a home named after both. */
        fun install(kind: String, version: String, home: String = "/opt/$kind-$version"): Install =
            Install(kind, Version.parse(version), home, "$home/bin/$kind", "test")
    }
}
