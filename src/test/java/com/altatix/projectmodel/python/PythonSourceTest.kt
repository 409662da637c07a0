/*
 * Exercises `PythonSource.parse`, which reduces Python text to its imported top-level module
 * names, a lookup of assignments from calls, and whether the source has a `__main__` guard.
 */
package com.altatix.projectmodel.python

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PythonSourceTest {
    @Test
    fun `parse reads imports, call assignments and the main guard`() {
        val source = PythonSource.parse(
            """
            import os.path, json as j
            from flask import Flask
            from . import local
            config = load()
            app = Flask(__name__)

            def main():
                import requests

            if "__main__" == __name__:
                app.run()
            """.trimIndent(),
        )
        // Only the first segment of a dotted import is kept ("os.path" gives "os"). Aliases are
        // dropped, the relative `from . import` adds nothing, and the import inside `main` still
        // counts.
        assertEquals(setOf("os", "json", "flask", "requests"), source.imports)
        assertEquals(PythonAssignment("app", "Flask", 5), source.assigned(setOf("Flask", "FastAPI")))
        assertNull(source.assigned(setOf("Django")))
        assertTrue(source.mainGuard)
    }

    @Test
    fun `only a top-level plain comparison with __main__ is a main guard`() {
        // Parentheses and single quotes are still accepted as a guard.
        assertTrue(PythonSource.parse("if (__name__ == '__main__'):\n    main()\n").mainGuard)
        // These fail as guards for three reasons: an f-string in place of a literal, `!=`, and a
        // guard nested inside a function.
        for (text in listOf(
            "if __name__ == f\"__{'main'}__\":\n    main()\n",
            "if __name__ != \"__main__\":\n    main()\n",
            "def f():\n    if __name__ == \"__main__\":\n        main()\n",
        )) {
            assertFalse(PythonSource.parse(text).mainGuard, text)
        }
    }
}
