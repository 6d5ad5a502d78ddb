package com.dradedex.agent.core.knowledge

/**
 * The `---`-fenced header of a guide's markdown: one `key: value` per line. A value written as
 * `[a, b]` is a list; anything else is the trimmed text (quotes removed).
 */
object FrontMatter {
    private const val FENCE = "---"

    /** The header's fields and the body after it; text without a header gives no fields. */
    fun parse(text: String): Pair<Map<String, Any>, String> {
        val lines = text.split("\n")
        if (lines.firstOrNull()?.trim() != FENCE) return emptyMap<String, Any>() to text
        val end = lines.drop(1).indexOfFirst { it.trim() == FENCE }
        if (end < 0) return emptyMap<String, Any>() to text
        val fields = LinkedHashMap<String, Any>()
        for (line in lines.subList(1, end + 1)) {
            val colon = line.indexOf(':')
            if (colon <= 0) continue
            val key = line.substring(0, colon).trim()
            val raw = line.substring(colon + 1).trim()
            fields[key] = if (raw.startsWith("[") && raw.endsWith("]")) {
                raw.substring(1, raw.length - 1).split(",").map { unquote(it.trim()) }.filter { it.isNotEmpty() }
            } else unquote(raw)
        }
        return fields to lines.drop(end + 2).joinToString("\n")
    }

    /** [text] with the header field [key] set to [value], adding a header when there is none. */
    fun withField(text: String, key: String, value: String): String {
        val lines = text.split("\n")
        val end = if (lines.firstOrNull()?.trim() == FENCE) lines.drop(1).indexOfFirst { it.trim() == FENCE } else -1
        if (end < 0) return "$FENCE\n$key: $value\n$FENCE\n$text"
        val header = lines.subList(1, end + 1).filterNot { keyOf(it) == key } + "$key: $value"
        return (listOf(FENCE) + header + lines.drop(end + 1)).joinToString("\n")
    }

    /** [text] without the header field [key]. */
    fun withoutField(text: String, key: String): String {
        val lines = text.split("\n")
        val end = if (lines.firstOrNull()?.trim() == FENCE) lines.drop(1).indexOfFirst { it.trim() == FENCE } else -1
        if (end < 0) return text
        val header = lines.subList(1, end + 1).filterNot { keyOf(it) == key }
        return (listOf(FENCE) + header + lines.drop(end + 1)).joinToString("\n")
    }

    private fun keyOf(line: String): String? = line.indexOf(':').takeIf { it > 0 }?.let { line.substring(0, it).trim() }

    private fun unquote(s: String): String =
        if (s.length >= 2 && (s.first() == '"' && s.last() == '"' || s.first() == '\'' && s.last() == '\'')) s.substring(1, s.length - 1) else s
}
