/*
 * Holds one declared Maven dependency; name joins groupId and artifactId with a colon.
 */
package com.altatix.projectmodel.maven

public data class MavenDeclared(
    val groupId: String,
    val artifactId: String,
    val version: String?,
    val scope: String,
    val optional: Boolean,
    val line: Int?,
) { val name get() = "$groupId:$artifactId" }
