package com.altatix.projectmodel.go

import com.altatix.projectmodel.Key

/** The facts this ecosystem contributes to the fact sheet. */
object GoFacts {

    /**
     * MODULE comes only from go.mod. GO and TOOLCHAIN come from either manifest.
     */
    val MODULE = Key<String>("go.module")
    val GO = Key<String>("go.version")
    val TOOLCHAIN = Key<String>("go.toolchain")
}
