package com.altatix.projectmodel.gradle

import com.altatix.sourceparser.SyntaxNode

/** Bound reference to [KotlinScriptReader.registered]. */
internal class KotlinScriptReaderReadTasksClosure2(receiver: Any) :
    (SyntaxNode) -> List<RegisteredTask> by (receiver as KotlinScriptReader)::registered
