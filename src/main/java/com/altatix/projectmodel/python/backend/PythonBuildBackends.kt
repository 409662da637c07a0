package com.altatix.projectmodel.python.backend

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.python.manager.PythonProjectView

/** The build backend pyproject.toml's `[build-system]` names. */
object PythonBuildBackends {

    /** Known backends by the module `build-backend` names. */
    private val KNOWN: Map<String, PythonBuildBackend> = run {
        // One setuptools instance serves both of its module names and one flit instance both flit
        // ones, so every name for a backend maps to the same object.
        val setuptools = FrontendBuilt("setuptools")
        val flit = FlitCore()
        mapOf(
            "setuptools.build_meta" to setuptools,
            "setuptools.build_meta:__legacy__" to setuptools,
            "hatchling.build" to FrontendBuilt("hatchling"),
            "poetry.core.masonry.api" to FrontendBuilt("poetry-core"),
            "pdm.backend" to FrontendBuilt("pdm-backend"),
            "flit_core.buildapi" to flit,
            "flit.buildapi" to flit,
            "maturin" to Maturin(),
        )
    }

    /**
     * The backend `build-backend` names, null as the value for one not known here (its name
     * quoted in the evidence); null where pyproject.toml names none.
     */
    fun of(view: PythonProjectView): Decided<PythonBuildBackend?>? {
        // A blank or non-string build-backend counts as none named, so the caller gets null rather
        // than an unknown backend.
        val name = view.pyproject?.path("build-system")?.path("build-backend")
            ?.takeIf { it.isString }?.asString()?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null
        val pyproject = ProjectFiles.join(view.dir, "pyproject.toml")
        // The line comes from a second parse of the raw text; it stays null when the file cannot
        // be read or parsed.
        val line = view.files.read(pyproject)?.let(TomlTree::parse)?.lineOf(listOf("build-system"), "build-backend")
        val known = KNOWN[name]
        val why = if (known != null) "build-backend \"$name\" in pyproject.toml"
            else "build-backend \"$name\" in pyproject.toml, a backend not known here"
        // An unknown name still gives a Decided, with a null value, so the evidence can quote the
        // name.
        return Decided(known, Evidence(pyproject, line, why))
    }
}
