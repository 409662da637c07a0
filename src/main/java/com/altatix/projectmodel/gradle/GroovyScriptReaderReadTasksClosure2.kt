package com.altatix.projectmodel.gradle

import com.altatix.sourceparser.SyntaxNode

/** Bound reference to [GroovyScriptReader.registered]. */
internal class GroovyScriptReaderReadTasksClosure2(receiver: Any) :
    (SyntaxNode) -> List<RegisteredTask> by (receiver as GroovyScriptReader)::registered
