package com.dradedex.agent.core.agent

/**
 * The language of a reply against the user's: a reply written mainly in another script than
 * the user wrote in is a [Mismatch].
 */
object ReplyLanguage {
    enum class Lang(val display: String) { Chinese("Chinese"), Latin("English"), Other("another language") }

    data class Mismatch(val answer: Lang, val user: Lang)

    /** The main script of [text], or null when it has too few letters to tell. */
    fun of(text: String): Lang? {
        var han = 0; var latin = 0; var other = 0
        for (c in text) {
            when {
                Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HAN -> han++
                c in 'a'..'z' || c in 'A'..'Z' -> latin++
                Character.isLetter(c) -> other++
            }
        }
        // Han characters carry about a word each; Latin letters about a fifth of one.
        val words = mapOf(Lang.Chinese to han * 5, Lang.Latin to latin, Lang.Other to other)
        val total = words.values.sum()
        if (total < MIN_LETTERS) return null
        return words.maxBy { it.value }.key
    }

    /** A mismatch when both languages are clear and differ. */
    fun check(answer: String, user: String): Mismatch? {
        val a = of(answer) ?: return null
        val u = of(user) ?: return null
        return if (a != u) Mismatch(a, u) else null
    }

    private const val MIN_LETTERS = 12
}
