/*
 * Builds a weighted bag of terms for each task memory at construction, taken from its goal,
 * conclusion, apps, domains and key steps. It then ranks those memories against a free-text query
 * with a BM25-style score. Each field adds its own weight per term occurrence, so the sum of a
 * document's weights serves as its length. search tokenizes the query, computes idf over the
 * prebuilt docs and can keep only memories matching an app filter. It adds app and success bonuses
 * before scaling by retention measured against the fixed now.
 */
package com.dradedex.agent.core.memory

import kotlin.math.max

/** Ranked search over task memories using BM25-style scoring. */
class TaskMemoryIndex(
    private val memories: List<TaskMemory>,
    private val now: Long = System.currentTimeMillis(),
) {
    /**
     * Every memory yields exactly one IndexedDoc, in the same order as memories.
     */
    private val docs: List<IndexedDoc> = memories.map { memory ->
        fun addTerms(
            map: MutableMap<String, Double>,
            text: String,
            weight: Double,
            splitCjk: Boolean = false,
        ) {
            // Blank text adds nothing, and each token occurrence adds the full weight, so a term
            // seen twice in a goal reaches 6.0.
            if (text.isBlank()) return
            Tokenize.terms(text.lowercase(), splitCjk).forEach { term ->
                map[term] = (map[term] ?: 0.0) + weight
            }
        }

        val map = linkedMapOf<String, Double>()
        // Goal 最高权重 — 用户自然语言原始意图
        addTerms(map, memory.goal, WEIGHT_GOAL, splitCjk = true)
        addTerms(map, memory.conclusion, WEIGHT_CONCLUSION, splitCjk = true)

        // Keeps the whole lowercased app name plus its pieces longer than two characters, for the
        // loose app filter in search.
        val appTokens = mutableSetOf<String>()
        memory.apps.forEach { app ->
            val lower = app.lowercase()
            appTokens += lower
            // 同时索引拆分出的片段（确保交集匹配 + 别名）
            lower.split(*charArrayOf()).filter { it.isNotBlank() && it.length > 2 && it !in COMMON_APP_PREFIXES }
                .forEach { part ->
                    appTokens += part
                    // Pieces get WEIGHT_APP directly, separately from the tokenized whole name
                    // added by the call that follows.
                    map[part] = (map[part] ?: 0.0) + WEIGHT_APP
                }
            addTerms(map, lower, WEIGHT_APP, splitCjk = true)
        }

        val domainTokens = mutableSetOf<String>()
        memory.domains.forEach { domain ->
            val lower = domain.lowercase()
            domainTokens += lower
            lower.split(*charArrayOf()).filter { it.isNotBlank() && it.length > 2 && it !in COMMON_APP_PREFIXES }
                .forEach { part ->
                    domainTokens += part
                    map[part] = (map[part] ?: 0.0) + WEIGHT_DOMAIN
                }
            addTerms(map, lower, WEIGHT_DOMAIN)
        }

        memory.keySteps.forEach { step ->
            addTerms(map, step.tool, WEIGHT_STEP_TOOL)
            addTerms(map, step.action, WEIGHT_STEP_ACTION, splitCjk = true)
            // A null note adds nothing.
            step.note?.let { addTerms(map, it, WEIGHT_STEP_NOTE) }
        }

        // Length is the sum of weights rather than a token count; the 1.0 floor keeps a memory
        // with no terms from having zero length.
        val length = map.values.sum().coerceAtLeast(1.0)
        IndexedDoc(
            memory = memory,
            termFrequencies = map,
            appTokens = appTokens,
            domainTokens = domainTokens,
            length = length,
        )
    }

    /**
     * With fewer than MIN_CORPUS memories N stays 5, so a df of 1 gives idf ln(1 + 4.5/1.5) = ln 4
     * ≈ 1.39.
     */
    private val corpusSize: Double = max(docs.size, MIN_CORPUS).toDouble()
    private val avgDocLength: Double = if (docs.isEmpty()) 1.0 else docs.sumOf { it.length }.toDouble() / docs.size

    fun search(query: String, app: String? = null, limit: Int = 10): List<TaskMemory> {
        if (docs.isEmpty() || limit <= 0) return emptyList()
        // A missing or blank app means no filter; this local shadows the parameter.
        val app = app?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val normalizedQuery = query.trim().lowercase()
        val rawTerms = Tokenize.terms(normalizedQuery, true)
            .distinct()
            .filterNot { it in STOP_TERMS }

        // With no usable query terms and no app filter, the newest memories are returned by
        // timestamp without scoring.
        if (rawTerms.isEmpty() && app == null) {
            return memories.sortedByDescending { it.timestamp }.take(limit)
        }

        val meaningfulTokens = rawTerms.filterNot { Tokenize.isUnigram(it) }
        // df counts the docs that hold each query term, whatever its weight.
        val df = rawTerms.associateWith { term -> docs.count { it.termFrequencies.containsKey(term) } }
        val idf = df.mapValues { (_, count) ->
            // BM25 风格： (N-df+0.5)/(df+0.5)
            // 对于几乎在所有文档都出现的词，idf 接近 0 但不会变成负数，也不完全丢弃。
            val adjustedIdf = kotlin.math.ln(1.0 + (corpusSize - count.toDouble() + 0.5) / (count.toDouble() + 0.5))
            adjustedIdf
        }

        val scored = docs.mapNotNull { doc ->
            // App 过滤：更宽松的匹配，支持交集和别名匹配
            val appMatch = app != null && (
                doc.memory.apps.any {
                    // Matching is case-insensitive in both directions, so either a longer or a
                    // shorter stored name matches the filter.
                    it.equals(app, true) || it.contains(app, true) || app.contains(it, true)
                } || doc.appTokens.any {
                    it !in COMMON_APP_PREFIXES && (it == app || app.contains(it) || it.contains(app))
                })
            // When a filter is given, non-matching memories are dropped before scoring.
            if (app != null && !appMatch) return@mapNotNull null

            val matchedTerms = rawTerms.filter { doc.termFrequencies.containsKey(it) }
            val meaningfulMatches = matchedTerms.filterNot { Tokenize.isUnigram(it) }
            if (rawTerms.isNotEmpty() && meaningfulMatches.isEmpty()) {
                // A doc with only unigram matches survives if it matched at least two of them, or
                // if the query is all unigrams and it matched one. A doc matching nothing is
                // dropped, unless the query has no terms and only the app filter applies.
                if ((meaningfulTokens.isNotEmpty() || matchedTerms.isEmpty()) && matchedTerms.size < 2) {
                    return@mapNotNull null
                }
            }

            var score = 0.0
            matchedTerms.forEach { term ->
                val tfWeight = doc.termFrequencies[term] ?: return@forEach
                val idfScore = idf[term] ?: 1.0
                val numerator = idfScore * tfWeight * (TERM_SATURATION + 1.0)
                // Uses BM25 with k1 1.2 and b 0.75. For tf 3 in a doc of average length, the
                // denominator is 3 + 1.2 = 4.2, so the term adds idf × 3 × 2.2 / 4.2 ≈ 1.57 × idf.
                val denominator = tfWeight + (doc.length * LENGTH_NORMALIZATION / avgDocLength + (1.0 - LENGTH_NORMALIZATION)) * TERM_SATURATION
                score += numerator / denominator
            }

            // App 匹配加权
            if (appMatch) {
                score += APP_EXPLICIT_BONUS
            }

            // 成功记忆权重更高
            if (doc.memory.success) score += SUCCESS_BONUS
            
            // 艾宾浩斯记忆衰减
            val lastAccessMs = doc.memory.lastAccessedAt ?: doc.memory.timestamp
            // Decay starts from the creation timestamp when the memory was never accessed.
            val retention = EbbinghausRetention.retention(lastAccessMs, now, doc.memory.strength)
            // Retention multiplies the whole score, so decay also shrinks the app and success
            // bonuses.
            score *= retention
            doc.memory to score
        }

        // Sorting is stable, so equal scores keep memory order, and the limit is applied after
        // sorting.
        return scored.sortedByDescending { it.second }.map { it.first }.take(limit)
    }

    /**
     * An index entry holding the weighted term map, the app and domain pieces, and the weighted
     * length used for normalization.
     */
    private data class IndexedDoc(
        val memory: TaskMemory,
        val termFrequencies: Map<String, Double>,
        val appTokens: Set<String>,
        val domainTokens: Set<String>,
        val length: Double,
    )

    companion object {
        // 权重:
        // - goal 最高（用户自然语言原始意图，最具区分度）
        // - app 次之
        private const val WEIGHT_GOAL = 3.0
        private const val WEIGHT_APP = 2.5
        private const val WEIGHT_DOMAIN = 2.0
        private const val WEIGHT_STEP_TOOL = 1.0
        private const val WEIGHT_STEP_ACTION = 2.0
        private const val WEIGHT_CONCLUSION = 1.2
        private const val WEIGHT_STEP_NOTE = 1.2
        private const val SUCCESS_BONUS = 0.5      // 成功任务略优先召回
        private const val APP_EXPLICIT_BONUS = 5.0 // App 匹配加成
        private const val LENGTH_NORMALIZATION = 0.75
        private const val TERM_SATURATION = 1.2
        private const val MIN_CORPUS = 5 // 稳定 idf

        /**
         * Pieces in this set are neither indexed as app or domain pieces nor used for app
         * matching.
         */
        private val COMMON_APP_PREFIXES: Set<String> = setOf("", "", "net", "org", "app", "android")

        private val STOP_TERMS = setOf(
            "", "", "", "", "", "", "",
            "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "",
        )
    }
}
