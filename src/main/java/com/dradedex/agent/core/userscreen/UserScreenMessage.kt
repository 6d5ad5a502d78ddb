package com.dradedex.agent.core.userscreen

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * A user message that carries a shared screen: a first line naming the screen's id, then the
 * user's own words.
 */
object UserScreenMessage {
    private val MARK = Regex("""^\[Screen id: ([A-Za-z0-9_.-]{1,64})](?:\n|$)""")

    /** A message split into the screen's [id] (null when it carries none) and the [words]. */
    data class Parsed(val id: String?, val words: String) {
        val hasScreen: Boolean get() = id != null
    }

    fun compose(id: String, words: String): String =
        "[Screen id: $id]" + if (words.isEmpty()) "" else "\n$words"

    fun parse(text: String): Parsed {
        val m = MARK.find(text) ?: return Parsed(null, text)
        return Parsed(m.groupValues[1], text.substring(m.range.last + 1))
    }

    fun has(text: String): Boolean = MARK.containsMatchIn(text)
}

/** How shared screens are described to the model. */
object UserScreenPrompt {
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** The local time [at] in [zone], e.g. "2026-03-01 09:30". */
    fun time(at: Long, zone: ZoneId): String = TIME.format(Instant.ofEpochMilli(at).atZone(zone))
}
