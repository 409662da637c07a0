package com.altatix.projectmodel.python

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.python.manager.CondaManager
import com.altatix.projectmodel.python.manager.HatchManager
import com.altatix.projectmodel.python.manager.PdmManager
import com.altatix.projectmodel.python.manager.PipManager
import com.altatix.projectmodel.python.manager.PipToolsManager
import com.altatix.projectmodel.python.manager.PipenvManager
import com.altatix.projectmodel.python.manager.PixiManager
import com.altatix.projectmodel.python.manager.PoetryManager
import com.altatix.projectmodel.python.manager.PythonManager
import com.altatix.projectmodel.python.manager.PythonProjectView
import com.altatix.projectmodel.python.manager.UvManager

/**
 * The ordered set of [PythonManager]s the resolver knows, plus selection logic.
 *
 * Selection: a claim backed by any other file beats a `pyproject.toml` claim, which beats the `pip`
 * fallback. Ties within a tier are broken by depth — the deeper marker first — and then by the order
 * of [ALL]. Other non-`pip` claims of the top tier remain residual ([Choice.others]).
 */
object PythonManagers {
    /**
     * Detection order, also the final tie-breaker when choosing; bare `pip` comes LAST as the fallback.
     */
    val ALL: List<PythonManager> =
        listOf(
            UvManager(),
            PoetryManager(),
            PdmManager(),
            PixiManager(),
            PipenvManager(),
            HatchManager(),
            CondaManager(),
            PipToolsManager(),
            PipManager(),
        )

    /**
     * Assumes PipManager stays the last entry of ALL; moving it would make the fallback and the
     * pip exclusion below point at another manager.
     */
    private val PIP: PythonManager = ALL.last()

    /** Looks up a [PythonManager] by id; `null` for an unknown id. */
    fun byId(id: String): PythonManager? = ALL.firstOrNull { it.id == id }

    /**
     * @property manager the chosen manager
     * @property decided its declaration (id + evidence)
     * @property others the remaining non-`pip` claims of tier 0, for review
     */
    data class Choice(
        val manager: PythonManager,
        val decided: Decided<String>,
        val others: List<Decided<String>>,
    )

    /** Chooses the manager for the Python root described by [project]. */
    fun of(project: PythonProjectView): Choice {
        /**
         * Each manager contributes at most one claim, listed in ALL order.
         */
        val claims = ALL.mapNotNull { m -> m.detect(project)?.let { m to it } }
        // Tier: 0 = claim from any other file, 1 = claim from pyproject.toml, 2 = pip value.
        // Depth: deeper (more '/' in the parent dir) first.
        val ranked = claims.sortedWith(compareBy({ rank(it.second) }, { -depth(it.second) }, { ALL.indexOf(it.first) }))
        // Fall back to pip only when there is no claim at all.
        val chosen = ranked.firstOrNull() ?: (PIP to Decided(PIP.id, Evidence(null, null, "no tool's lockfile or configuration: pip")))
        // Residual = the other tier-0 claims, excluding pip.
        val others = ranked.drop(1).filter { it.first != PIP && rank(it.second) == 0 }.map { it.second }
        return Choice(chosen.first, chosen.second, others)
    }

    // A `pip` value ranks last, a claim whose evidence file is pyproject.toml ranks in between,
    // every other claim ranks first.
    private fun rank(d: Decided<String>): Int =
        when {
            // Matches on the claimed value, so a pip claim from any file, pyproject.toml included,
            // ranks below every other tool.
            d.value == "pip" -> 2
            // Any path ending in pyproject.toml counts, whatever its directory.
            d.evidence.file?.endsWith("pyproject.toml") == true -> 1
            else -> 0
        }

    // Depth = number of '/' in the evidence file's parent dir plus one; a root-level marker (or no
    // evidence file) scores 0.
    private fun depth(d: Decided<String>): Int {
        // With no evidence file the claim sorts as root-level.
        val file = d.evidence.file ?: return 0
        val parent = ProjectFiles.parent(file) ?: return 0
        // A null or empty parent both mean the marker sits at the root.
        if (parent.isEmpty()) return 0
        // For example, "a/b/uv.lock" has parent "a/b" and depth 2, and "a/uv.lock" has depth 1.
        return parent.count { it == '/' } + 1
    }
}
