package com.altatix.projectmodel.gradle

import com.altatix.sourceparser.SyntaxNode

/** Bound reference to [GroovyScriptReader.registered]. */
internal class GroovyRegisteredTasks(reader: GroovyScriptReader) :
    (SyntaxNode) -> List<RegisteredTask> by reader::registered
