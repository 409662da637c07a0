package com.altatix.projectmodel.environment

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.ProjectFiles

/** Builders for fixes, rendered to a readable command and a run configuration. */
internal object Fixes {

    /** One direct process. No shell involved, so the command is exactly these words. */
    fun command(label: String, dir: String, vararg words: String): FixResponse =
        FixResponse(
            label = label,
            command = words.joinToString(" "),
            runConfig =
                RunConfigurationRequest(
                    label = label,
                    launch = RunLaunch(executable = words.first(), arguments = words.drop(1)),
                    chdir = ProjectFiles.cwd(dir),
                ),
        )

    /** A shell fix: the script runs under `/bin/sh` and stops at the first failing command. */
    fun shell(label: String, dir: String, script: String): FixResponse =
        FixResponse(
            label = label,
            command = script,
            runConfig =
                RunConfigurationRequest(
                    label = label,
                    launch =
                        RunLaunch(
                            language = "shell",
                            script = "set -e\n" + script,
                            interpreter = "/bin/sh",
                        ),
                    chdir = ProjectFiles.cwd(dir),
                ),
        )
}
