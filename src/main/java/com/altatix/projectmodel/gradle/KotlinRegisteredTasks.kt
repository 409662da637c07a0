package com.altatix.projectmodel.gradle

import com.altatix.sourceparser.SyntaxNode

/** Bound reference to [KotlinScriptReader.registered]. */
internal class KotlinRegisteredTasks(reader: KotlinScriptReader) :
    (SyntaxNode) -> List<RegisteredTask> by reader::registered
