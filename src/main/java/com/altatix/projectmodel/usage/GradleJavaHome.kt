package com.altatix.projectmodel.usage

import com.altatix.projectmodel.PropertiesFile

/**
 * `org.gradle.java.home` — the JDK the Gradle build runs on. It is read from two
 * places: the machine's own `gradle.properties` under the Gradle manager's home wins,
 * and the nearest project `gradle.properties` that sets the key is the fall-back.
 * Only the first one that sets the key is reported.
 */
class GradleJavaHome : UsageSource {
    override fun usages(context: UsageContext): List<Usage> {
        // Only Gradle projects read this key; every other kind reports nothing.
        if (context.kind != "gradle") return emptyList()

        val user = context.managers.gradle.resolve("gradle.properties")
            .let { path -> context.text(path)?.let { context.shown(path) to it } }
        // Only a project file that actually sets the key is taken, so a nearer gradle.properties
        // without it does not stop the search further up.
        val project = context.upwards
            .firstNotNullOfOrNull { at ->
                context.join(at, "gradle.properties").let { path ->
                    context.files.read(path)?.takeIf { PropertiesFile.value(it, KEY) != null }?.let { path to it }
                }
            }

        // The user file comes first, so it wins; if it lacks the key, the project file is used,
        // and at most one usage is returned.
        return listOfNotNull(user, project).firstNotNullOfOrNull { (path, text) ->
            val home = PropertiesFile.value(text, KEY) ?: return@firstNotNullOfOrNull null
            Usage("jdk", Usage.FORCED, "Gradle runs on it ($KEY)",
                home = context.resolve(home), file = path, line = PropertiesFile.lineOf(text, KEY))
        }?.let { listOf(it) } ?: emptyList()
    }

    private companion object {
        const val KEY = "org.gradle.java.home"
    }
}
