/*
 * Lists tox environments from tox.ini, merging the names in env_list or envlist with every
 * [testenv:<name>] section. Duplicates are removed and the first-seen order is kept. Each name
 * points at its own section's line when it has one, else at the envlist line, and carries that
 * section's description, if any.
 */
package com.altatix.projectmodel.python.script

import com.altatix.projectmodel.python.PythonIni
import com.altatix.projectmodel.python.manager.PythonProjectView

/** Tox environments: `[tox] envlist` and the `[testenv:<name>]` sections of `tox.ini`, each run as `tox -e <name>`. */
class ToxEnvironments : PythonScriptSource {

    override val id = "tox"
    override val label = "tox"

    override fun read(project: PythonProjectView, declared: Set<String>): List<PythonScript> {
        val file = project.here("tox.ini") ?: return emptyList()
        val text = project.files.read(file) ?: return emptyList()
        val ini = PythonIni.parse(text)
        // env_list is read before envlist, so a file with both uses env_list.
        val listed = (ini.value("tox", "env_list") ?: ini.value("tox", "envlist"))?.let(::expand).orEmpty()
        // Scans the text from the [tox] header onward for the first line starting with envlist or
        // env_list, and turns that line's index into a line number by adding one.
        val envlistLine = ini.lines["tox"]?.let { header ->
            text.lines().withIndex().drop(header)
                .firstOrNull { (_, line) -> line.trim().lowercase().let { it.startsWith("envlist") || it.startsWith("env_list") } }
                ?.index?.plus(1)
        }
        val sections = ini.sections.keys.filter { it.startsWith("testenv:") }.map { it.removePrefix("testenv:").trim() }
        // A name that is both listed and given a section appears once, at its envlist position.
        return (listed + sections).distinct().map { name ->
            val section = "testenv:$name"
            PythonScript(name, id, file, ini.lines[section] ?: envlistLine, "tox", listOf("-e", name), false, ini.value(section, "description"))
        }
    }

    /** The names of an envlist, split on commas and newlines, with `py{38,39}-x` groups expanded. */
    private fun expand(envlist: String): List<String> {
        val names = ArrayList<String>()
        var depth = 0
        val current = StringBuilder()
        // The appended comma flushes the last name without a separate step after the loop.
        for (c in "$envlist,") {
            // Commas inside braces do not split, so py{38,39}-x stays one name until factors
            // expands it.
            if (depth == 0 && (c == ',' || c == '\n')) {
                current.toString().trim().takeIf { it.isNotEmpty() }?.let { names.addAll(factors(it)) }
                current.clear()
                continue
            }
            if (c == '{') depth++ else if (c == '}') depth--
            current.append(c)
        }
        return names
    }

    /** `py{38,39}-django` as `py38-django`, `py39-django`. */
    private fun factors(name: String): List<String> {
        // Only the first brace group is expanded here; the part after it is expanded recursively,
        // so py{38,39}-django{4,5} gives py38-django4, py38-django5, py39-django4 and
        // py39-django5.
        val open = name.indexOf('{')
        val close = name.indexOf('}', open)
        // A name without a complete brace pair is returned unchanged.
        if (open < 0 || close < 0) return listOf(name)
        val rest = factors(name.substring(close + 1))
        return name.substring(open + 1, close).split(',').flatMap { choice ->
            rest.map { name.substring(0, open) + choice.trim() + it }
        }
    }
}
