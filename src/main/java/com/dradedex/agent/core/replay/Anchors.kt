/*
 * Holds the texts that identify a screen, with an optional weight per text, and decides whether a
 * set of on-screen texts matches them. Missing weights read as 1.0 through weightOf in both the
 * matching and the update paths. hotUpdated never changes the instance: it returns a copy with
 * boosted or decayed weights, and it may add candidate anchors once some weight has dropped low
 * enough.
 */
package com.dradedex.agent.core.replay

import kotlin.math.min
import kotlinx.serialization.Serializable

/**
 * 可序列化的屏幕识别锚点，来自当前节点的路由锚点。
 *
 * [weights] 是每个锚点的置信权重（文本 -> 权重），供加权匹配与热演进使用；
 * 缺省为空，表示所有锚点等权，与历史 JSON 兼容。
 */
@Serializable
data class Anchors(
    val packageName: String?,
    val texts: List<String>,
    val weights: Map<String, Float> = emptyMap(),
) {
    /** 锚点文本的权重，缺省按等权以保持旧匹配语义。 */
    fun weightOf(text: String): Float = weights[text] ?: DEFAULT_WEIGHT

    /**
     * 命中屏幕则给权重 +[BOOST_STEP]（上限 [MAX_WEIGHT]），未命中则衰减 *[DECAY_FACTOR]（下限 [MIN_WEIGHT]）。
     *
     * 当任一锚点权重低于 [REPLACE_THRESHOLD] 且本次有候选新锚点时，
     * 按顺序补入稳定且尚未存在的候选锚点（锚点总数至多 5 个）。
     */
    fun hotUpdated(
        presentTexts: Set<String>,
        candidateNewTexts: List<String> = emptyList(),
    ): Anchors {
        // With no anchors and no candidates there is nothing to update, so the same instance is
        // returned.
        if (texts.isEmpty() && candidateNewTexts.isEmpty()) return this
        // 保持原有锚点顺序生成新的权重表。
        val nextWeights = LinkedHashMap<String, Float>()
        val nextTexts = mutableListOf<String>()
        for (text in texts) {
            val current = weightOf(text)
            // Starting from 1.0, a hit gives 1.25. Misses give 0.7, then 0.49, then 0.343, so
            // three misses in a row put an anchor below REPLACE_THRESHOLD.
            val next = if (text in presentTexts) {
                (current + BOOST_STEP).coerceAtMost(MAX_WEIGHT)
            } else {
                (current * DECAY_FACTOR).coerceAtLeast(MIN_WEIGHT)
            }
            nextTexts.add(text)
            nextWeights[text] = next
        }
        // Weak anchors are never removed. They stay in place with their low weight, and candidates
        // are only appended after them.
        val hasWeakAnchor = nextWeights.values.any { it < REPLACE_THRESHOLD }
        if (!hasWeakAnchor || candidateNewTexts.isEmpty()) {
            return copy(texts = nextTexts, weights = nextWeights)
        }
        for (candidate in candidateNewTexts) {
            // The cap of 5 counts the existing anchors too, so a list that already has five
            // anchors gains nothing.
            if (nextTexts.size >= 5) break
            if (candidate in nextWeights) continue
            if (!RouteAnchors.stable(candidate)) continue
            nextTexts += candidate
            nextWeights[candidate] = DEFAULT_WEIGHT
        }
        return copy(texts = nextTexts, weights = nextWeights)
    }

    /**
     * 无权重（[weights] 为空）或权重总和不为正时，至少 min(2, 锚点数) 个锚点命中即视为识别。
     * 有权重时，命中权重占比达到 [WEIGHT_MATCH_THRESHOLD]，或命中数量达到上述下限，即视为识别。
     */
    fun matchesWeighted(screenTexts: Set<String>): Boolean {
        // An empty anchor list matches every screen.
        if (texts.isEmpty()) return true
        val minSignals = min(2, texts.size)
        val hitCount = texts.count { it in screenTexts }
        if (weights.isEmpty()) return hitCount >= minSignals
        val totalWeight = texts.sumOf { weightOf(it).toDouble() }
        if (totalWeight <= 0.0) return hitCount >= minSignals
        val hitWeight = texts.filter { it in screenTexts }.sumOf { weightOf(it).toDouble() }
        // For example, with weights 1.5, 0.2 and 0.3 and only the first text on screen, the ratio
        // is 1.5/2.0 = 0.75, so one hit is enough.
        return hitWeight / totalWeight >= WEIGHT_MATCH_THRESHOLD || hitCount >= minSignals
    }

    companion object {
        /** 加权匹配的最小命中权重占比：达到50%时为识别成功。 */
        const val WEIGHT_MATCH_THRESHOLD = 0.5
        /** 每次识别命中的权重增量。 */
        const val BOOST_STEP = 0.25f
        /** 一次未命中的权重衰减因子。 */
        const val DECAY_FACTOR = 0.7f
        /** 权重下限。 */
        const val MIN_WEIGHT = 0.1f
        /** 权重上限。 */
        const val MAX_WEIGHT = 2.0f
        /** 未记录权重的锚点使用的默认权重。 */
        const val DEFAULT_WEIGHT = 1.0f
        /** 任一锚点权重低于此值时，才补入候选新锚点。 */
        const val REPLACE_THRESHOLD = 0.35f
        private const val EXTRA_ANCHOR_SLOTS = 2
    }
}
