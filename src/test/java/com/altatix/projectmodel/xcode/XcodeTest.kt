/*
 * Checks that XcodeScheme and XcodeWorkspace read their XML into plain values and return null for
 * the wrong root element or for text that is not XML. It also checks which paths isContents
 * accepts as a workspace's contents file.
 */
package com.altatix.projectmodel.xcode

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class XcodeTest {
    @Test
    fun `a scheme gives its build and launch targets, configuration and the enabled arguments and environment`() {
        // The scheme builds the BuildActionEntries names in order and launches the runnable's
        // BlueprintName. The configuration comes from LaunchAction's buildConfiguration.
        val scheme = XcodeScheme.read(
            """
            <Scheme version="1.7">
              <BuildAction>
                <BuildActionEntries>
                  <BuildActionEntry><BuildableReference BlueprintName="App"/></BuildActionEntry>
                  <BuildActionEntry><BuildableReference BlueprintName="AppKit"/></BuildActionEntry>
                </BuildActionEntries>
              </BuildAction>
              <LaunchAction buildConfiguration="Debug">
                <BuildableProductRunnable><BuildableReference BlueprintName="App"/></BuildableProductRunnable>
                <CommandLineArguments>
                  <CommandLineArgument argument="-verbose" isEnabled="YES"/>
                  <CommandLineArgument argument="-off" isEnabled="NO"/>
                </CommandLineArguments>
                <EnvironmentVariables>
                  <EnvironmentVariable key="API" value="local" isEnabled="YES"/>
                  <EnvironmentVariable key="OLD" value="x" isEnabled="NO"/>
                </EnvironmentVariables>
              </LaunchAction>
            </Scheme>
            """.trimIndent(),
        )!!
        assertEquals(listOf("App", "AppKit"), scheme.builds)
        assertEquals("App", scheme.launches)
        assertEquals("Debug", scheme.configuration)
        // The arguments and variables marked isEnabled="NO" are left out.
        assertEquals(listOf("-verbose"), scheme.arguments)
        assertEquals(mapOf("API" to "local"), scheme.environment)

        // The root element must be Scheme; other XML and non-XML text both yield null.
        assertNull(XcodeScheme.read("<Workspace/>"))
        assertNull(XcodeScheme.read("not xml"))
    }

    @Test
    fun `a workspace lists its projects, group-relative ones through their groups`() {
        val workspace = XcodeWorkspace.read(
            """
            <Workspace version="1.0">
              <FileRef location="group:App.xcodeproj"/>
              <Group location="group:Libs" name="Libs">
                <Group location="group:Net">
                  <FileRef location="group:Net.xcodeproj"/>
                </Group>
                <FileRef location="absolute:/src/Core.xcodeproj/"/>
                <FileRef location="group:README.md"/>
              </Group>
            </Workspace>
            """.trimIndent(),
        )!!
        // A group: location is joined onto the locations of the Groups around it, giving
        // Libs/Net/Net.xcodeproj. The absolute: path loses its trailing slash, and README.md is
        // not a project, so it is left out.
        assertEquals(listOf("App.xcodeproj", "Libs/Net/Net.xcodeproj", "/src/Core.xcodeproj"), workspace.projects)
        // Matching is by file name, so "Net.xcodeproj" finds Libs/Net/Net.xcodeproj.
        assertTrue(workspace.lists("Net.xcodeproj"))
        assertFalse(workspace.lists("Other.xcodeproj"))
        assertNull(XcodeWorkspace.read("<Scheme/>"))

        assertTrue(XcodeWorkspace.isContents("App.xcworkspace/contents.xcworkspacedata"))
        // The .xcworkspace directory must have a name. One inside an .xcodeproj, as on the next
        // line, is not accepted.
        assertFalse(XcodeWorkspace.isContents(".xcworkspace/contents.xcworkspacedata"))
        assertFalse(XcodeWorkspace.isContents("App.xcodeproj/project.xcworkspace/contents.xcworkspacedata"))
    }
}
