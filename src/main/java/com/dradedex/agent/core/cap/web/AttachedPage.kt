package com.dradedex.agent.core.cap.web

/**
 * A user message sent with the kept web page attached: a first "[page] " line naming the page,
 * an empty line, then the user's own words (the same layout as a quoted message).
 */
object AttachedPage {
    /** The user's own words of [raw], with a leading attached page peeled off; other text unchanged. */
    fun words(raw: String): String {
        if (!raw.startsWith(HEAD)) return raw
        val lines = raw.lines()
        var i = 1
        if (i < lines.size && lines[i].isEmpty()) i++
        return lines.drop(i).joinToString("\n")
    }

    private const val HEAD = "[page] "
}
