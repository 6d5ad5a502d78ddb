package com.dradedex.agent.core.agent

import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part

/**
 * A quick token count without a tokenizer: a CJK character is about one token, other text about
 * four characters a token.
 */
object TokenEstimate {
    /** The estimated tokens of [text], rounded up. */
    fun of(text: String): Int {
        var wide = 0
        for (c in text) if (isWide(c)) wide++
        val narrow = text.length - wide
        return wide + (narrow + 3) / 4
    }

    /**
     * The estimated tokens of [messages]: their text, thinking, tool calls and results, about
     * [IMAGE_TOKENS] per picture and [MESSAGE_TOKENS] of framing per message.
     */
    fun of(messages: List<Message>): Int = messages.sumOf { m ->
        MESSAGE_TOKENS + m.parts.sumOf { p ->
            when (p) {
                is Part.Text -> of(p.text)
                is Part.Thinking -> of(p.text)
                is Part.ToolCall -> of(p.name) + of(p.argsJson)
                is Part.ToolResult -> of(p.content)
                is Part.Image -> IMAGE_TOKENS
            }
        }
    }

    private const val MESSAGE_TOKENS = 4
    private const val IMAGE_TOKENS = 800

    /** The longest start of [text] that, with [suffix] after it, stays within [limit] tokens. */
    fun clip(text: String, limit: Int, suffix: String): String {
        val room = limit - of(suffix)
        if (room <= 0) return suffix
        var tokens = 0
        var narrow = 0
        var end = 0
        while (end < text.length) {
            val c = text[end]
            val next = if (isWide(c)) tokens + 1 else if (narrow % 4 == 0) tokens + 1 else tokens
            if (next > room) break
            if (!isWide(c)) narrow++
            tokens = next
            end++
        }
        // Never split a surrogate pair.
        if (end in 1 until text.length && text[end - 1].isHighSurrogate()) end--
        return text.substring(0, end) + suffix
    }

    /**
     * The actual/estimated ratio learned so far, updated with one more request: the first pair
     * sets it, later ones move it a third of the way.
     */
    fun calibrated(observed: Double?, estimated: Int, actual: Int): Double? {
        if (estimated <= 0 || actual <= 0) return observed
        val ratio = actual.toDouble() / estimated
        return if (observed == null) ratio else observed + (ratio - observed) / 3
    }

    private fun isWide(c: Char): Boolean {
        val b = Character.UnicodeBlock.of(c)
        return b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
            b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
            b == Character.UnicodeBlock.HIRAGANA || b == Character.UnicodeBlock.KATAKANA ||
            b == Character.UnicodeBlock.HANGUL_SYLLABLES ||
            b == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
            b == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
    }
}
