package com.dradedex.agent.core.script

/** Plain reading of JavaScript source text, enough to tell code from strings and comments. */
object JsSource {
    /**
     * Whether [code] uses the `import` keyword (a static import or a dynamic `import(...)`)
     * outside strings, template text and comments. A property named import (`x.import`) does
     * not count.
     */
    fun usesImport(code: String): Boolean {
        var i = 0
        val n = code.length
        // Open template literals: each entry is the brace depth of the ${ } it is inside.
        val templates = ArrayDeque<Int>()
        var depth = 0
        var lastSignificant = ' '
        while (i < n) {
            val c = code[i]
            when {
                c == '/' && i + 1 < n && code[i + 1] == '/' -> {
                    while (i < n && code[i] != '\n') i++
                }
                c == '/' && i + 1 < n && code[i + 1] == '*' -> {
                    val end = code.indexOf("*/", i + 2)
                    i = if (end < 0) n else end + 2
                }
                c == '\'' || c == '"' -> {
                    i = skipQuoted(code, i, c)
                    lastSignificant = c
                }
                c == '`' -> {
                    i = skipTemplateText(code, i + 1)
                    // Stopped at "${": code continues inside the template.
                    if (i < n && code[i] == '$') { templates.addLast(depth); depth++; i += 2 }
                    lastSignificant = '`'
                }
                c == '}' && templates.isNotEmpty() && templates.last() == depth - 1 -> {
                    depth--
                    templates.removeLast()
                    i = skipTemplateText(code, i + 1)
                    if (i < n && code[i] == '$') { templates.addLast(depth); depth++; i += 2 }
                    lastSignificant = '`'
                }
                c.isJavaIdentifierStart() -> {
                    val start = i
                    while (i < n && code[i].isJavaIdentifierPart()) i++
                    if (code.substring(start, i) == "import" && lastSignificant != '.') return true
                    lastSignificant = 'a'
                }
                else -> {
                    if (c == '{') depth++
                    if (c == '}') depth--
                    if (!c.isWhitespace()) lastSignificant = c
                    i++
                }
            }
        }
        return false
    }

    /** Index after the string literal opened by [quote] at [start]. */
    private fun skipQuoted(code: String, start: Int, quote: Char): Int {
        var i = start + 1
        while (i < code.length) {
            when (code[i]) {
                '\\' -> i += 2
                quote, '\n' -> return i + 1
                else -> i++
            }
        }
        return i
    }

    /** Index of the closing backtick's successor, or of the `$` of a "${" that opens code. */
    private fun skipTemplateText(code: String, from: Int): Int {
        var i = from
        while (i < code.length) {
            when {
                code[i] == '\\' -> i += 2
                code[i] == '`' -> return i + 1
                code[i] == '$' && i + 1 < code.length && code[i + 1] == '{' -> return i
                else -> i++
            }
        }
        return i
    }
}
