/*
 * Checks how ResolverChain chooses among fact candidates. The first non-null candidate wins, and
 * later ones are kept as passed over. Only those with a different value count as disagreeing, and
 * they mark the resolution as conflicted.
 */
package com.altatix.projectmodel

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

class ResolverChainTest {
    private val files = ProjectFiles(Path.of("/nowhere"), emptyList())
    private fun fact(value: String, file: String) = Decided(value, Evidence(file, 1, "read from $file"))
    private val fallback = Decided("npm", Evidence(null, null, "the default"))

    @Test
    fun `the first candidate wins, later ones are kept, and only differing ones disagree`() {
        val chain = ResolverChain(
            listOf(FactResolver(null), FactResolver(fact("pnpm", "package.json")), FactResolver(fact("pnpm", "pnpm-lock.yaml")),
                FactResolver(fact("yarn", "yarn.lock"))),
            fallback,
        )
        val resolution = chain.resolve("", files)
        assertEquals("pnpm", resolution.value)
        assertEquals("package.json", resolution.chosen.evidence.file)
        assertEquals(listOf("pnpm-lock.yaml", "yarn.lock"), resolution.passedOver.map { it.evidence.file })
        // pnpm-lock.yaml agrees with the winning pnpm, so only yarn.lock disagrees.
        assertEquals(listOf("yarn.lock"), resolution.disagreeing.map { it.evidence.file })
        assertTrue(resolution.conflicted)

        // When every candidate is null, the fallback is chosen and nothing conflicts.
        val none = ResolverChain(listOf(FactResolver<String>(null)), fallback).resolve("", files)
        assertEquals(fallback, none.chosen)
        assertFalse(none.conflicted)
    }
}
