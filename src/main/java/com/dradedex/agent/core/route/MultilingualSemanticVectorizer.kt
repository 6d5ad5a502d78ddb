/*
 * Turns text into weighted character n-gram and word features, scores two feature maps by a
 * clamped dot product, and flags pairs whose negation words differ. Every public method runs text
 * through normalize first, so case and punctuation never reach features or negation checks.
 */
package com.dradedex.agent.core.route

import java.util.Locale

object MultilingualSemanticVectorizer {
    private val PUNCT_REGEX = Regex("[\\p{P}\\p{S}]+")
    private val SPACE_REGEX = Regex("\\s+")
    private val WORD_REGEX = Regex("[a-z0-9_]{2,}")

    private val ZH_NEGATIONS = listOf("放弃", "取消", "不要", "不用", "别", "不", "退", "拒绝", "禁止", "莫")
    /**
     * Because normalize turns apostrophes into spaces first, the "don t" and "can t" forms are
     * what actually match here.
     */
    private val EN_NEGATION_REGEX = Regex("\\b(?:not|no|never|don't|don t|dont|cannot|can't|can t|cancel|stop|avoid|skip|refuse)\\b")

    fun normalize(text: String): String {
        val lower = text.lowercase(Locale.ROOT)
        return lower
            .replace(PUNCT_REGEX, " ")
            .replace(SPACE_REGEX, " ")
            .trim()
    }

    fun hasNegationMismatch(query: String, candidate: String): Boolean {
        val q = normalize(query)
        val c = normalize(candidate)
        // Substring checks overlap: text containing 不要 also yields 不, so both sets must hold the
        // same combination to agree.
        val qZh = ZH_NEGATIONS.filter { q.contains(it) }.toSet()
        val cZh = ZH_NEGATIONS.filter { c.contains(it) }.toSet()
        if (qZh != cZh) return true

        val qEn = EN_NEGATION_REGEX.findAll(q).map { it.value }.toSet()
        val cEn = EN_NEGATION_REGEX.findAll(c).map { it.value }.toSet()
        return qEn != cEn
    }

    fun extractFeatures(text: String): Map<String, Double> {
        val normalized = normalize(text)
        if (normalized.isEmpty()) return emptyMap()

        val features = LinkedHashMap<String, Double>()
        // Spaces are dropped so n-grams span word boundaries, e.g. "ab c" gives c1 a,b,c, c2
        // ab,bc, c3 abc at 0.5, plus word ab at 0.8.
        val compact = normalized.replace(" ", "")

        // 中英文通用：1~3 n-gram + 英文词
        for (i in compact.indices) {
            addFeature(features, "c1:" + compact[i], 1.0)
            if (i + 1 < compact.length) {
                addFeature(features, "c2:" + compact.substring(i, i + 2), 1.0)
            }
            if (i + 2 < compact.length) {
                addFeature(features, "c3:" + compact.substring(i, i + 3), 0.5)
            }
        }

        WORD_REGEX.findAll(normalized).forEach { word ->
            addFeature(features, "w:" + word.value, 0.8)
        }

        return features
    }

    private fun addFeature(map: LinkedHashMap<String, Double>, key: String, weight: Double) {
        map[key] = (map[key] ?: 0.0) + weight
    }

    /**
     * Sums products over keys both maps share, iterating the smaller one; nothing divides by
     * vector length, so the sum is clamped to 0..1.
     */
    fun cosine(a: Map<String, Double>, b: Map<String, Double>): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val small = if (a.size <= b.size) a else b
        val large = if (small === a) b else a

        var dot = 0.0
        small.forEach { (k, v) ->
            val other = large[k]
            if (other != null) {
                dot += v * other
            }
        }
        return dot.coerceIn(0.0, 1.0)
    }
}
