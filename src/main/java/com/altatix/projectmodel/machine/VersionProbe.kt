package com.altatix.projectmodel.machine

import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/** Reads the version of a program. */
public interface VersionProbe {
    /**
     * A null result means no version was read from the program.
     */
    public suspend fun version(program: Path, args: List<String>): Version?
}
