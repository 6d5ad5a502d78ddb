/*
 * Splits text into terms for the memory engine: Han characters build up in a buffer that is
 * flushed into overlapping two-character terms when a non-Han character or the end of the text is
 * reached, while Latin and digit runs are matched where they start and lowercased.
 */
package com.dradedex.agent.core.memory

/**
 * 记忆引擎共用的轻量分词器。
 *
 * - 拉丁 / 数字词：整词小写（"Pixel" == "pixel"）。
 * - 中文（CJK 汉字）：2-gram；单个汉字落单时仍作为一个 term 留存。
 * - 其余字符（标点、假名、emoji…）作为分隔符丢弃。
 */
object Tokenize {
    private val WORD = Regex("[A-Za-z0-9]+")

    /** [text] → term 列表（保留重复）。 */
    fun terms(text: String, withUnigrams: Boolean = false): List<String> {
        val out = ArrayList<String>()
        val han = StringBuilder()

        // Example: the run "手机壳" gives "手机" and "机壳", plus "手", "机" and "壳" when withUnigrams is
        // set; a lone "手" always gives just "手".
        fun flushHan() {
            if (han.isEmpty()) return
            val s = han.toString()
            if (s.length == 1) out.add(s)
            else {
                for (i in 0 until s.length - 1) out.add(s.substring(i, i + 2))
                if (withUnigrams) s.forEach { out.add(it.toString()) }
            }
            han.clear()
        }

        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                isHan(c) -> han.append(c)
                else -> {
                    flushHan()
                    val m = WORD.matchAt(text, i)
                    if (m != null) {
                        out.add(m.value.lowercase())
                        // Jumping to the match's last index lets the shared i++ step past the
                        // whole word; a separator that matches nothing just moves ahead one
                        // character.
                        i = m.range.last // 循环末尾 i++ 跳过整个词
                    }
                }
            }
            i++
        }
        // Emits a Han run that reaches the end of the text, since no later character triggers the
        // flush.
        flushHan()
        return out
    }

    internal fun isHan(c: Char): Boolean =
        Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HAN

    /** 是否为单个汉字 term。 */
    internal fun isUnigram(term: String): Boolean {
        if (term.length != 1) return false
        return isHan(term.single())
    }
}
