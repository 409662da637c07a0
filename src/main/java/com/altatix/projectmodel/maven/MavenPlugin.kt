/*
 * Holds one Maven plugin; name is groupId:artifactId, and line may be null.
 */
package com.altatix.projectmodel.maven

public data class MavenPlugin(
    val groupId: String,
    val artifactId: String,
    val version: String?,
    val line: Int?,
) { val name get() = "$groupId:$artifactId" }
