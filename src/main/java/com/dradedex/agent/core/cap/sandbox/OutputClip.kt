package com.dradedex.agent.core.cap.sandbox

/**
 * Clips command output in the middle, keeping its head and its tail,
 * without splitting a surrogate pair.
 */
object OutputClip {
    fun clip(
        s: String,
        head: Int = 4000,
        tail: Int = 12000,
    ): Pair<String, Boolean> {
        if (s.length <= head + tail) return s to false
        var h = head
        if (h > 0 && s[h - 1].isHighSurrogate()) h--
        var t = s.length - tail
        if (t < s.length && s[t].isLowSurrogate()) t++
        val omitted = t - h
        return "${s.substring(0, h)}\n…($omitted characters omitted)…\n${s.substring(t)}" to true
    }
}
