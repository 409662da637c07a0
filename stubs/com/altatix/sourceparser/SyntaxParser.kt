// Stand-in for the maker's parsing library (com.altatix.sourceparser), which cannot be had: picks the parser of a grammar.
package com.altatix.sourceparser

/** Parses a text in one of the grammars the project reads; throws for a grammar it does not know. */
object SyntaxParser {
    fun parse(grammar: String, text: String): SyntaxTree = when (grammar) {
        "bash", "dockerfile", "go", "kotlin", "python", "swift" -> TreeSitterGrammars.parse(grammar, text)
        "toml" -> TomlGrammar.parse(text)
        "gomod", "gowork" -> GoModGrammar.parse(grammar, text)
        "make" -> MakeGrammar.parse(text)
        "properties" -> PropertiesGrammar.parse(text)
        "gitignore" -> GitignoreGrammar.parse(text)
        "requirements" -> RequirementsGrammar.parse(text)
        "groovy" -> GroovyGrammar.parse(text)
        else -> throw IllegalArgumentException("No grammar named $grammar")
    }
}
