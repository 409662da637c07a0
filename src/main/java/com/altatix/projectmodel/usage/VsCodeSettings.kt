/*
 * Finds the nearest VS Code settings file by walking context.upwards and reading the first one
 * that exists. It parses that file leniently and turns the JDK, Gradle Java home, Go root and
 * Python interpreter settings into IDE usages. Each path goes through context.resolve, and each
 * usage is tagged with the file and the line JsonLines finds for its key. Unparseable text yields
 * no usages at all.
 */
package com.altatix.projectmodel.usage

import com.altatix.projectmodel.JsonLines
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** Reads `.vscode/settings.json` from this folder or a workspace root above. */
internal class VsCodeSettings : UsageSource {
	override fun usages(context: UsageContext): List<Usage> {
		// The first directory whose read returns text wins, and directories further up are never
		// read.
		val (file, text) = context.upwards.firstNotNullOfOrNull { dir ->
			context.join(dir, ".vscode/settings.json").let { rel ->
				context.files.read(rel)?.let { rel to it }
			}
		} ?: return emptyList()

		val json = runCatching { JSONC.readTree(text) }.getOrNull() ?: return emptyList()
		val found = mutableListOf<Usage>()

		val runtimes = json.path("java.configuration.runtimes")
			.takeIf { it.isArray }?.values()?.toList().orEmpty()
		// Only a runtime entry with "default": true counts; if none is marked, nothing is added
		// for this key.
		val default = runtimes.firstOrNull { it.path("default").asBoolean(false) }
			?.path("path")?.let(::text)
		found.add(context, file, text, "jdk", "java.configuration.runtimes", default,
			"VS Code builds this project with it")

		if (context.kind == "gradle")
			found.add(context, file, text, "jdk", "java.import.gradle.java.home",
				json.path("java.import.gradle.java.home").let(::text),
				"VS Code runs Gradle on it")

		found.add(context, file, text, "go", "go.goroot",
			json.path("go.goroot").let(::text), "VS Code's Go uses it")

		found.add(context, file, text, "python", "python.defaultInterpreterPath",
			json.path("python.defaultInterpreterPath").let(::text), "VS Code's interpreter for this project")

		return found
	}

	/**
	 * Numbers, objects and missing nodes give null, which the add helper then skips.
	 */
	private fun text(node: JsonNode) = if (node.isString) node.asString() else null

	private fun MutableList<Usage>.add(
		context: UsageContext, file: String, text: String,
		kind: String, key: String, raw: String?, why: String,
	) {
		// Null or blank settings produce no usage rather than resolving an empty path.
		if (raw.isNullOrBlank()) return
		add(Usage(kind, Usage.IDE, why, context.resolve(raw), file = file,
			line = JsonLines.lineOf(text, listOf(key))))
	}

	private companion object {
		/**
		 * Accepts comment syntax and trailing commas, which plain JSON parsing would reject.
		 */
		val JSONC: JsonMapper = JsonMapper.builder()
			.enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA)
			.build()
	}
}
