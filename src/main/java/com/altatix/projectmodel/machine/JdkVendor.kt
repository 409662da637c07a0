package com.altatix.projectmodel.machine

import com.altatix.projectmodel.PropertiesFile

/** Names a JDK's distribution, from its `release` file or from a name it is written under. */
object JdkVendor {

    /** A distribution: its name, what its `release` file gives as IMPLEMENTOR, and the words naming it. */
    private class Vendor(val name: String, val implementor: String, vararg val words: String)

    /**
     * Order matters: the first vendor whose implementor or word matches wins.
     */
    private val VENDORS = listOf(
        Vendor("Temurin", "Adopt", "temurin", "tem", "adoptium", "adoptopenjdk", "adopt"),
        Vendor("Zulu", "Azul", "zulu", "azul"),
        Vendor("Corretto", "Amazon", "corretto", "amzn", "amazon"),
        Vendor("GraalVM", "GraalVM", "graalvm", "graal", "graalce"),
        Vendor("JetBrains Runtime", "JetBrains", "jbr", "jetbrains"),
        Vendor("Liberica", "BellSoft", "liberica", "librca", "bellsoft"),
        Vendor("Microsoft", "Microsoft", "microsoft", "ms"),
        Vendor("SapMachine", "SAP SE", "sapmachine", "sapmchn", "sap"),
        Vendor("Semeru", "IBM", "semeru", "sem", "ibm"),
        Vendor("Oracle", "Oracle", "oracle"),
    )

    /** The distribution the `release` file's IMPLEMENTOR names, else the one the folder's name names. */
    fun of(release: String?, folder: String): String? {
        val implementor = release?.let { PropertiesFile.unquoted(it, "IMPLEMENTOR") }
        /**
         * IMPLEMENTOR is matched by case-insensitive substring: `Eclipse Adoptium` contains
         * `Adopt`, so it is Temurin. No match falls back to the folder name.
         */
        return implementor?.let { said -> VENDORS.firstOrNull { said.contains(it.implementor, ignoreCase = true) }?.name }
            ?: named(folder)
    }

    /** The distribution a written name such as `21.0.2-tem` or `temurin-21` names, or null. */
    fun named(name: String): String? {
        // Letter runs are matched as whole words: `21.0.2-tem` gives {tem}, so Temurin. `tem`
        // inside `temurin-21` is not a word there; `temurin` is.
        val words = Regex("[a-z]+").findAll(name.lowercase()).map { it.value }.toSet()
        return VENDORS.firstOrNull { vendor -> vendor.words.any(words::contains) }?.name
    }
}
