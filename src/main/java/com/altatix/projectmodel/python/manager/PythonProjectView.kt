package com.altatix.projectmodel.python.manager

import com.altatix.projectmodel.FolderView
import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Path
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * A Python project as a [PythonManager] sees it: its folder, the workspace's files, and the machine it runs on.
 */
class PythonProjectView(
    /** The project's own folder, relative to [root]. */
    val dir: String,

    /** The text-file view at the workspace root: every manager's config reads from here. */
    val files: FolderView,

    /** The workspace's root on disk. */
    val root: Path,

    /** The machine whose per-user state is consulted. */
    val machine: PythonMachine,
) {
    /** This project's folder on disk. */
    val folder: Path get() = root.resolve(dir).normalize()

    /** The project's pyproject, parsed; `null` when it is missing or not TOML. */
    val pyproject: JsonNode? by lazy { toml(ProjectFiles.join(dir, "pyproject.toml")) }

    /** The `[tool.<name>]` table, or `null` when the tool left no settings here. */
    fun tool(name: String): JsonNode? = pyproject?.path("tool")?.path(name)?.takeIf(JsonNode::isObject)

    /** The file [name] in this project's own folder, or `null` when it is not there. */
    fun here(name: String): String? = ProjectFiles.join(dir, name).takeIf(files::exists)

    /** The closest file [name] at this project or above it in the workspace, as a workspace-relative path; `null` when there is none. */
    fun nearest(name: String): String? =
        files.upwards(dir).map { ProjectFiles.join(it, name) }.firstOrNull(files::exists)

    /** [path] parsed as toml, or `null` when the project does not have one or it is not toml. */
    fun toml(path: String): JsonNode? = files.read(path)?.let { runCatching { TOML.readTree(it) }.getOrNull() }

    /** [path], workspace-relative, as a disk path, normalized so two spellings of it are one. */
    fun disk(path: String): Path = root.resolve(path).normalize()

    /**
     * Jackson mappers can be shared once built, so one instance serves every view and every parse.
     * The pyproject is parsed at most once per view. Other files are read and parsed again on each
     * toml call, and a parse failure becomes null.
     */
    private companion object {
        val TOML: TomlMapper = TomlMapper.builder().build()
    }
}
