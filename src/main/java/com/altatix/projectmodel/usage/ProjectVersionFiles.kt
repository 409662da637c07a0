package com.altatix.projectmodel.usage

/**
 * Versions the project's own files pin.
 *
 * A commit writing the file into the repository is a stronger claim than
 * one sitting in your home, so these outrank every manager default.
 */
class ProjectVersionFiles : UsageSource {
    /**
     * One usage per pin. Each carries PROJECT weight and cites the pin's own file and line as
     * evidence.
     */
    override fun usages(context: UsageContext): List<Usage> =
        ToolVersions.of(context.dir, context.files).values.map { pin ->
            Usage(
                kind = pin.kind,
                weight = Usage.PROJECT,
                why = "${pin.evidence.why} names it",
                version = pin.version,
                vendor = pin.vendor,
                file = pin.evidence.file,
                line = pin.evidence.line,
            )
        }
}
