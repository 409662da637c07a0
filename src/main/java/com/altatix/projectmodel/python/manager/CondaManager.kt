/*
 * Reads a project's environment.yml, or environment.yaml when that is absent, so that conda can
 * claim the project, find its environment, build a `conda run` prefix and a create command, and
 * pull out the python version pin. `file` picks the spec file and `spec` parses it with one shared
 * YAML mapper. Every public method starts from one of these two. In both `environments` and `run`,
 * a `prefix` key wins over a `name` key.
 */
package com.altatix.projectmodel.python.manager

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.version.CondaRange
import com.altatix.projectmodel.version.VersionRange

import java.nio.file.Path

import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/** Conda — the interpreter is keyed by an `environment.yml`. */
internal class CondaManager : PythonManager {
    override val id = "conda"
    override val label = "conda"
    override val install = listOf("brew", "install", "--cask", "miniforge")

    override fun detect(project: PythonProjectView): Decided<String>? =
        file(project)?.let {
            Decided(
                id,
                Evidence(
                    it,
                    null,
                    why = "${it.substringAfterLast('/')} is conda's",
                ),
            )
        }

    override fun environments(project: PythonProjectView): List<EnvironmentCandidate> {
        val spec = spec(project) ?: return emptyList()
        val prefix = spec.path("prefix")
        if (prefix.isString) {
            // A prefix is a full path, so it yields exactly one candidate.
            prefix.asString()?.let { return listOf(EnvironmentCandidate(project.machine.path(it), "the prefix environment.yml gives")) }
        }
        val name = spec.path("name")
        if (name.isString) {
            // Gives one candidate per base directory, in the order `bases` returns them. For
            // example, name "ml" with CONDA_ENVS_PATH=/a:/b gives /a/ml, then /b/ml, then the
            // remaining bases.
            name.asString()?.let { environment -> return bases(project.machine).map { EnvironmentCandidate(it.resolve(environment), "conda's environment \"$environment\" (named in environment.yml)") } }
        }
        return emptyList()
    }

    override fun run(project: PythonProjectView): List<String> {
        val spec = spec(project)
        if (spec != null) {
            val prefix = spec.path("prefix")
            if (prefix.isString) {
                prefix.asString()?.let { return listOf("conda", "run", "--no-capture-output", "-p", it) }
            }
            val name = spec.path("name")
            if (name.isString) {
                name.asString()?.let { return listOf("conda", "run", "--no-capture-output", "-n", it) }
            }
        }
        // Reached when there is no readable spec or it has neither a string prefix nor a string
        // name, so no -p or -n is passed.
        return listOf("conda", "run", "--no-capture-output")
    }

    override fun sync(project: PythonProjectView): PythonSync? =
        file(project)?.let { PythonSync(listOf("conda", "env", "create", "-f", it.substringAfterLast('/'))) }

    override fun pins(project: PythonProjectView): List<Decided<VersionRange>> {
        val path = file(project) ?: return emptyList()
        // A file that exists but fails to parse still returns empty here, although `detect` and
        // `sync` accept it.
        val spec = spec(project) ?: return emptyList()
        val entries =
            spec
                .path("dependencies")
                .values()
                .mapNotNull { if (it.isString) it.asString()?.trim() else null }
        val python =
            entries.firstOrNull { it == "python" || it.startsWith("python=") || it.startsWith("python ") || it.startsWith("python>") || it.startsWith("python<") || it.startsWith("python!") } ?: return emptyList()
        // If CondaRange.parse returns null, no pin is reported.
        return listOfNotNull(CondaRange.parse(python)).map { range -> Decided(range, Evidence(path, null, why = "$python in environment.yml")) }
    }

    private fun file(project: PythonProjectView): String? =
        project.here("environment.yml") ?: project.here("environment.yaml")

    private fun spec(project: PythonProjectView): JsonNode? =
        file(project)?.let { path -> project.files.read(path)?.let { runCatching { YAML.readTree(it) }.getOrNull() } }

    /**
     * The directories where named environments live: the `CONDA_ENVS_PATH` entries, the active install, the micromamba root, then the common home and system-wide install locations.
     */
    private fun bases(machine: PythonMachine): List<Path> {
        // The value is split on ':' and blank entries are dropped, so "/a::/b" gives /a and /b.
        val listed = machine.variable("CONDA_ENVS_PATH")?.split(':')?.filter(String::isNotBlank)?.map(machine::path).orEmpty()
        // /opt/conda/envs/ml is an environment, so its parent /opt/conda/envs is used; /opt/conda
        // is a root, so /opt/conda/envs is used.
        val active = machine.variable("CONDA_PREFIX")?.let(machine::path)?.let { if (it.parent?.fileName?.toString() == "envs") it.parent else it.resolve("envs") }
        val mamba = machine.variable("MAMBA_ROOT_PREFIX")?.let(machine::path)?.resolve("envs")
        val home = HOME_BASES.map { machine.home.resolve(it).resolve("envs") } + listOf(machine.home.resolve(".conda/envs"))
        val system = SYSTEM_BASES.map { Path.of(it).resolve("envs") }
        // distinct keeps each path's first occurrence, so the earlier sources keep their
        // precedence.
        return (listed + listOfNotNull(active, mamba) + home + system).distinct()
    }

    private companion object {
        val YAML: YAMLMapper = YAMLMapper.builder().build()

        /** Homes for the conda distributions, relative to `~`. */
        val HOME_BASES =
            listOf("miniforge3", "mambaforge", "miniconda3", "anaconda3", "micromamba", "opt/miniconda3", "opt/anaconda3")

        /** System-wide conda installs. */
        val SYSTEM_BASES =
            listOf(
                "/opt/homebrew/Caskroom/miniforge/base",
                "/opt/homebrew/Caskroom/miniconda/base",
                "/opt/miniconda3",
                "/opt/anaconda3",
                "/opt/conda",
            )
    }
}
