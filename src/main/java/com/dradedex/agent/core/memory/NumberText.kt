package com.dradedex.agent.core.memory

import java.text.Normalizer

/**
 * Digit-aware text normalization.
 *
 * Numbers are not spelled uniformly ("555-1234", "555 1234", "五五五一二三四"). [collapse] folds
 * separator-padded digit runs and Chinese numeral runs into contiguous digits so they compare equal.
 */
internal object NumberText {
    /**
     * This is the floor for both patterns: Chinese runs need 3+ glyphs and separated runs need 3+
     * digits, so "1, 2" keeps its form.
     */
    private const val MIN_SEPARATED = 3

    // Chinese numeral glyphs → digit. Units (十百千) have no mapping and are dropped from a run.
    private val CN_DIGIT = mapOf(
        '零' to '0', '〇' to '0',
        '一' to '1', '二' to '2', '三' to '3', '四' to '4', '五' to '5',
        '六' to '6', '七' to '7', '八' to '8', '九' to '9',
    )

    /** A run of 3+ Chinese numeral glyphs (digits and the units 十百千). */
    val CN_RUN = Regex("[零〇一二三四五六七八九十百千]{$MIN_SEPARATED,}")

    /** A separator-padded digit run: digits joined by any mix of spaces/dashes/dots/commas. */
    private val SEPARATED = Regex("""\d(?:[\s\-.,]*\d)+""")

    /** Collapse numeral runs to contiguous digits. Non-digit glyphs inside a collapsed run are
     *  dropped. */
    fun collapse(s: String): String {
        // NFKC folds fullwidth forms ("５５５１２３４" → "5551234") before either pattern sees the string.
        val normalized = Normalizer.normalize(s, Normalizer.Form.NFKC)
        // Chinese numerals first, so a mixed run can then be joined by SEPARATED. A run that
        // yields no digit at all is left untouched.
        val chinese = normalized.replace(CN_RUN) { m ->
            val digits = buildString { m.value.forEach { ch -> CN_DIGIT[ch]?.let(::append) } }
            // Units are dropped, not multiplied, so "三百五" yields "35".
            if (digits.isEmpty()) m.value else digits
        }
        // This runs on the Chinese output, so "555 一二三四" becomes "555 1234" and then "5551234".
        return SEPARATED.replace(chinese) { m ->
            val digits = buildString { m.value.forEach { if (it.isDigit()) append(it) } }
            // Short runs keep their original form.
            if (digits.length >= MIN_SEPARATED) digits else m.value
        }
    }
}
