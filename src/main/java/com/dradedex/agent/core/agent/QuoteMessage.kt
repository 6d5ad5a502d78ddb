package com.dradedex.agent.core.agent

/**
 * A user message that quotes an earlier message of the chat: a first line naming whose words
 * are quoted, the quoted text as "> " lines, an empty line, then the user's own words.
 */
object QuoteMessage {
    /** Whose message is quoted. */
    enum class From(val label: String) { You("You said"), Hana("Hana said") }

    /** The message text for [words] quoting [quoted] from [from]. */
    fun text(from: From, quoted: String, words: String): String =
        buildString {
            append(HEAD).append(from.label).append(":\n")
            quoted.lines().forEach { append("> ").append(it).append('\n') }
            append('\n').append(words)
        }

    /** The user's own words of [raw], with a leading quote peeled off; other text unchanged. */
    fun words(raw: String): String {
        if (!raw.startsWith(HEAD)) return raw
        val lines = raw.lines()
        var i = 1
        while (i < lines.size && lines[i].startsWith(">")) i++
        if (i < lines.size && lines[i].isEmpty()) i++
        return lines.drop(i).joinToString("\n")
    }

    private const val HEAD = "[quote] "
}
