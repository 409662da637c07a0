/*
 * Maps each project kind to the one rule that handles it, building the index once at construction;
 * callers look rules up by kind, and the companion object supplies the built-in set.
 */
package com.altatix.projectmodel.environment

import com.altatix.projectmodel.go.GoEnvironment
import com.altatix.projectmodel.jvm.GradleEnvironment
import com.altatix.projectmodel.jvm.MavenEnvironment
import com.altatix.projectmodel.node.NodeEnvironment
import com.altatix.projectmodel.python.PythonEnvironment
import com.altatix.projectmodel.rust.CargoEnvironment

/** The rules that understand project kinds, indexed by each rule's [EnvironmentRule.kinds]. */
class EnvironmentRules(rules: List<EnvironmentRule>) {

    /**
     * If two rules list the same kind, toMap keeps the later one, so list order decides which rule
     * wins.
     */
    private val byKind: Map<String, EnvironmentRule> =
        rules.flatMap { rule -> rule.kinds.map { it to rule } }.toMap()

    /**
     * Null for an unregistered kind, which makes EnvironmentReader.read return null.
     */
    fun of(kind: String): EnvironmentRule? = byKind[kind]

    companion object {
        /** The built-in rules: Gradle, Maven, Node, Python, Cargo and Go. */
        fun default(): EnvironmentRules =
            EnvironmentRules(
                listOf(
                    GradleEnvironment(),
                    MavenEnvironment(),
                    NodeEnvironment(),
                    PythonEnvironment(),
                    CargoEnvironment(),
                    GoEnvironment(),
                ),
            )
    }
}
