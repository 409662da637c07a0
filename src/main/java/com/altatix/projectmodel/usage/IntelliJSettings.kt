package com.altatix.projectmodel.usage

import com.altatix.projectmodel.PropertiesFile
import com.altatix.projectmodel.machine.JdkVendor
import com.altatix.projectmodel.machine.JetBrainsSdks
import com.altatix.projectmodel.maven.PomXml
import com.altatix.projectmodel.version.Version
import org.w3c.dom.Element

/**
 * IntelliJ's per-project settings under `.idea/` — the SDK it has picked for the
 * project (`misc.xml`) and the JDK it runs Gradle on (`gradle.xml`). Both are
 * reported, since the Gradle JVM can differ from the project SDK.
 *
 * `gradleJvm` is one of `#USE_PROJECT_JDK`, `#JAVA_HOME`, `#GRADLE_LOCAL_JAVA_HOME`,
 * or a literal SDK name like "25". The literal resolves against the JetBrains-managed
 * SDKs; `#JAVA_HOME` resolves to the terminal's `JAVA_HOME`, `#GRADLE_LOCAL_JAVA_HOME`
 * to the Gradle-local `java.home`, and `#USE_PROJECT_JDK` adds nothing beyond the
 * project SDK. An unresolvable name is still reported with its version and vendor.
 */
class IntelliJSettings : UsageSource {
    override fun usages(context: UsageContext): List<Usage> {
        // The nearest ancestor with a readable .idea/misc.xml is the IDE root; gradle.xml is
        // looked for only beside it.
        val idea = context.upwards.firstOrNull { context.files.read(context.join(it, ".idea/misc.xml")) != null }
            ?: return emptyList()
        // Lazy, so the managed SDKs are listed only when a literal SDK name needs resolving.
        val sdks by lazy { JetBrainsSdks.of(context.home) }
        val usages = mutableListOf<Usage>()

        // misc.xml — the project SDK; a Python SDK is reported as "python".
        val misc = context.join(idea, ".idea/misc.xml")
        context.files.read(misc)?.let { text ->
            val manager = PomXml.parse(text)?.elements("component")
                ?.firstOrNull { it.getAttribute("name") == "ProjectRootManager" }
            // DOM getAttribute returns "" for a missing attribute, so empty counts as unset and
            // reports nothing.
            val name = manager?.getAttribute("project-jdk-name")?.takeIf(String::isNotEmpty)
            val type = manager?.getAttribute("project-jdk-type").orEmpty()
            // A missing or non-Python type counts as a JDK.
            val kind = if (type.startsWith("Python")) "python" else "jdk"
            name?.let { usages.add(named(context, sdks, kind, it, "IntelliJ's project SDK for this project", misc, PomXml.line(manager))) }
        }

        // gradle.xml — the JVM IntelliJ uses to run the Gradle build.
        val gradle = context.join(idea, ".idea/gradle.xml")
        // misc.xml is read for every project kind, gradle.xml only for Gradle.
        if (context.kind == "gradle") {
            context.files.read(gradle)?.let { text ->
                val option = PomXml.parse(text)?.elements("option")?.firstOrNull { it.getAttribute("name") == "gradleJvm" }
                val jvm = option?.getAttribute("value")?.takeIf(String::isNotEmpty)
                val line = option?.let(PomXml::line)
                usages.addAll(jvm?.let { value ->
                    val why = "IntelliJ runs Gradle on it for this project"
                    // The project SDK is already reported from misc.xml, so #USE_PROJECT_JDK adds
                    // nothing. An unset JAVA_HOME or an absent config.properties also adds
                    // nothing. In config.properties a colon is stored as \:, so C\:/jdk becomes
                    // C:/jdk.
                    when (value) {
                        "#USE_PROJECT_JDK" -> emptyList()
                        "#JAVA_HOME" -> context.terminal["JAVA_HOME"]?.let {
                            listOf(Usage("jdk", Usage.IDE, why, context.resolve(it), file = gradle, line = line))
                        } ?: emptyList()
                        "#GRADLE_LOCAL_JAVA_HOME" ->
                            context.files.read(context.join(idea, ".gradle/config.properties"))
                                ?.let { PropertiesFile.value(it, "java.home") }
                                ?.let { listOf(Usage("jdk", Usage.IDE, why,
                                    context.resolve(it.replace("\\:", ":")), file = gradle, line = line)) }
                                ?: emptyList()
                        else -> listOf(named(context, sdks, "jdk", value, why, gradle, line))
                    }
                } ?: emptyList())
            }
        }

        return usages
    }

    /** A named IDE SDK resolves to a real install when JetBrains manages it, else keeps its version. */
    private fun named(
        context: UsageContext, sdks: List<JetBrainsSdks.Sdk>, kind: String, name: String,
        why: String, file: String, line: Int?,
    ): Usage {
        // The first SDK whose name matches exactly is used.
        val sdk = sdks.firstOrNull { it.name == name }
        return if (sdk != null) {
            Usage(kind, Usage.IDE, why, home = context.resolve(sdk.home.toString()), file = file, line = line)
        } else {
            // Unmanaged: version and vendor come from the name alone, so "25" gives version 25.
            Usage(kind, Usage.IDE, why, version = Version.parse(name), vendor = JdkVendor.named(name), file = file, line = line)
        }
    }

    /** This element if it has the tag, followed by all its descendants with that tag. */
    private fun Element.elements(tag: String): List<Element> =
        listOf(this).filter { it.tagName == tag } +
            getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }
}
