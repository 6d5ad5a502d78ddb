/*
 * Ranks long-term memory items against a free-text query using BM25 scores scaled by
 * forgetting-curve retention. The constructor tokenizes every item once into a term-frequency map,
 * a total length and a keyword term set, all aligned by position with items. Search then builds
 * document frequency and IDF over only the selected items, gates each matching item, scores it,
 * and returns the best results. The item list and nowMs are fixed at construction, so a fresh
 * index is needed to see new items or a later time.
 */
package com.dradedex.agent.core.memory

import java.util.Locale
import kotlin.math.ln

/**
 * 长期记忆的词法索引（Okapi BM25）。
 *
 * [search] 语义：
 *  - 查询先小写、分词并去重，再去掉 [STOP_TERMS] 中的高频虚词。
 *  - 门控：条目任一 keyword 被查询字串包含、或其词项全部出现在查询中时直接计分；
 *    否则要求 ≥2 个非单字词项命中，或唯一命中的非单字词项 df 为 1 且在该条目 keywords 词项中。
 *  - IDF：平滑的 log(1 + (N - df + 0.5) / (df + 0.5))（非负）；N = max(候选条目数, MIN_CORPUS)。
 *  - keywords 分出的词项按 KEYWORD_TF 计入词频。
 *  - 长度归一与词频饱和按 BM25 的 [B] / [K1]。
 *  - 得分再乘 Ebbinghaus 保留率（[EbbinghausRetention]）；检索不改写条目统计。
 */
internal class MemoryIndex(
    private val items: List<MemoryItem>,
    private val nowMs: Long = System.currentTimeMillis(),
) {
    /**
     * A term found once in content and once among keyword terms gets frequency 1 + 2 = 3.
     */
    private val docs: List<MutableMap<String, Int>> = items.map { item ->
        HashMap<String, Int>().apply {
            Tokenize.terms(item.content).forEach { merge(it, 1, Int::plus) }
            item.keywords.flatMap { Tokenize.terms(it) }
                .forEach { merge(it, KEYWORD_TF, Int::plus) }
        }
    }
    /**
     * Length is the sum of frequencies, so keyword terms also count double toward length
     * normalisation.
     */
    private val lengths: List<Int> = docs.map { it.values.sum() }

    /** 每条条目 keywords（小写）分出的词项集合。 */
    private val keywordTerms: List<Set<String>> = items.map { item ->
        item.keywords.flatMap { Tokenize.terms(it.lowercase(Locale.ROOT)) }.toSet()
    }

    fun search(query: String, limit: Int, includePending: Boolean = false): List<Pair<MemoryItem, Double>> {
        val select = items.indices.filter { includePending || items[it].status == MemoryStatus.active }
        if (select.isEmpty() || limit <= 0) return emptyList()
        // The floor keeps IDF from collapsing in small stores: with 3 items and df 1, n = 50 and
        // idf = ln(1 + 49.5 / 1.5) = ln 34 ≈ 3.53.
        val n = maxOf(select.size, MIN_CORPUS).toDouble()
        // select is non-empty here, so the division is defined; avgLen can still be 0 when every
        // selected item has no terms.
        val avgLen = select.sumOf { lengths[it] }.toDouble() / select.size
        val q = query.lowercase(Locale.ROOT)
        val queryTerms = Tokenize.terms(q, true).distinct()
            .filterNot { it in STOP_TERMS }
        if (queryTerms.isEmpty()) return emptyList()
        val queryTermSet = queryTerms.toSet()
        // Document frequency counts only the selected items, so pending items affect IDF only when
        // includePending is true.
        val df = queryTerms.associateWith { t -> select.count { t in docs[it] } }
        val idf = df.mapValues { (_, d) -> ln(1 + (n - d + 0.5) / (d + 0.5)) }
        val scored = select.mapNotNull { i ->
            val terms = docs[i]
            val matched = queryTerms.filter { it in terms }
            if (matched.isEmpty()) return@mapNotNull null
            val real = matched.filterNot(Tokenize::isUnigram)
            val item = items[i]
            val keywordPass = item.keywords.any { kw ->
                val lower = kw.lowercase(Locale.ROOT)
                val kwTerms = Tokenize.terms(lower)
                // The substring test uses the whole lowercased query, so a keyword also passes
                // when it sits inside a longer word.
                lower in q || (kwTerms.isNotEmpty() && kwTerms.all { it in queryTermSet })
            }
            // For example, a single non-unigram hit with df 2 and no keyword pass drops the item.
            if (!keywordPass &&
                !(real.size >= 2 || (real.size == 1 && df.getValue(real.single()) == 1 &&
                    real.single() in keywordTerms[i]))
            ) return@mapNotNull null
            val k1 = K1
            // For an item of average length, norm equals k1 = 1.2, so f = 3 gives idf × 3 × 2.2 /
            // 4.2 ≈ 1.57 × idf.
            val norm = k1 * (1 - B + B * lengths[i] / avgLen.coerceAtLeast(1.0))
            val score = matched.sumOf { t ->
                val f = terms.getValue(t)
                idf.getValue(t) * f * (k1 + 1) / (f + norm)
            }
            // The retention anchor falls back from last access to last use to the update time.
            val anchor = item.lastAccessedAt ?: item.lastUsedAt ?: item.updatedAt
            items[i] to score * EbbinghausRetention.retention(anchor, nowMs, item.strength)
        }
        // The sort is stable, so equal scores keep the original item order.
        return scored.sortedByDescending { it.second }.take(limit)
    }

    private companion object {
        /** BM25 长度归一系数 b。 */
        const val B = 0.75

        /** BM25 词频饱和系数 k1。 */
        const val K1 = 1.2
        const val KEYWORD_TF = 2
        const val MIN_CORPUS = 50

        /** 查询侧忽略的高频虚词/元请求词。 */
        val STOP_TERMS = setOf(
            "帮我", "给我", "一下", "我的", "不要", "这个", "那个", "可以",
            "一个", "用户", "今天", "这次", "现在", "什么", "怎么", "我们", "一些", "看看",
        )
    }
}
