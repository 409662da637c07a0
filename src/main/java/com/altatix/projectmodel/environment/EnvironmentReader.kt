package com.altatix.projectmodel.environment

import com.altatix.client.response.EnvironmentResponse
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.machine.Machine
import com.altatix.projectmodel.usage.UsageSources
import java.nio.file.Path

/**
 * Reads the environment of one project through the rule registered for its kind.
 */
class EnvironmentReader(
    /** The running machine the checks read from. */
    private val machine: Machine,
    private val rules: EnvironmentRules = EnvironmentRules.default(),
    private val usages: UsageSources = UsageSources(),
) {
    /**
     * The environment of one project. Null when no rule handles its kind.
     *
     * [chosen] is the pick already made for each choice key. [files] are the project's files under [root].
     */
    suspend fun read(
        root: Path,
        files: List<String>,
        project: EnvProject,
        chosen: Map<String, String>,
    ): EnvironmentResponse? =
        rules.of(project.kind)?.read(
            RuleContext(project, ProjectFiles(root, files), machine, chosen, usages),
        )

    /** Makes [machine] forget what it has learned. */
    fun forget() = machine.forget()
}
