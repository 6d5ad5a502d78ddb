/*
 * Keeps the user's raw messages and checks remembered content against them; every method
 * synchronizes on the instance. unsupportedSpecifics pulls quoted text, digit runs, Latin words
 * and place names out of the content and returns the ones found in no message and not in the
 * quote, while contains tests whether a quote appears inside a single message.
 */
package com.dradedex.agent.core.memory

import java.text.Normalizer

/**
 * 用户发言台账 —— 记录用户原话，用于校验记忆内容与引用是否有用户出处。
 */
class UserUtterances {

    private val texts = mutableListOf<String>()

    @Synchronized fun add(text: String) { if (text.isNotBlank()) texts += text }

    @Synchronized fun getAll(): List<String> = texts.toList()

    @Synchronized fun clear() { texts.clear() }

    /**
     * 内容中在用户已发过的任何原话（及 [quote]）里都找不到出处的具体数值 / 引用 /
     * 拉丁 token / 地点。
     *
     * 疾病 / 爱好 / 固定偏好这类规范化概括不逐词扫描，避免把真实证据误杀。
     */
    @Synchronized
    fun unsupportedSpecifics(content: String, quote: String): List<String> {
        // Sources and content both pass through comparable, so a difference in person prefix such
        // as "我的" versus "用户的" does not stop a match.
        val source = (texts + quote).map { comparable(it) }
        val tokens = buildList {
            addAll(QUOTED.findAll(comparable(content)).map { it.groupValues[1] })
            addAll(DIGITS.findAll(comparable(content)).map { it.value })
            addAll(LATIN.findAll(comparable(content)).map { it.value })
            addAll(PLACE.findAll(comparable(content)).map { it.value })
        }
        return tokens
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .filter { s -> source.none { it.contains(s, ignoreCase = true) } }
            .toList()
    }

    private fun comparable(s: String): String = PERSON.replace(NumberText.collapse(s), "")

    /** quote 是否是某条用户发言的（子）串。 */
    @Synchronized
    fun contains(quote: String): Boolean {
        val q = norm(quote)
        // A quote shorter than two characters after normalization, such as a single "我", is
        // rejected without searching.
        if (q.length < MIN_QUOTE) return false
        return texts.any { norm(it).contains(q) }
    }

    /**
     * NFKC folds full-width characters to their standard forms, so both sides are compared in the
     * same form.
     */
    private fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFKC).trim()

    private companion object {
        const val MIN_QUOTE = 2
        val QUOTED = Regex("[「『“\"]([^「」『』“”\"\n]+)[」』”\"]")
        val DIGITS = Regex("\\d+")
        // Requires a letter plus at least two more characters, so a two-letter word like "ok" is
        // never checked.
        val LATIN = Regex("[A-Za-z][A-Za-z0-9._-]{2,}")
        // 地址 / 地点槽位：常见行政、交通与生活设施后缀，必须和普通数字一样有用户原话出处。
        val PLACE = Regex("\\p{IsHan}{2}(?:小区|大厦|广场|公寓|花园|单元|路|街|巷|弄|镇|村|号|楼|栋|室|区|县|市|省|园|苑|城|道|里|湾)")
        // 人称前缀随发言者不同，不能单独构成领域事实，比较前去掉。
        val PERSON = Regex("用户的|用户|我的|我")
    }
}
