/*
 * Keeps a persisted, size-bounded store of two record kinds, UI experience entries keyed by app,
 * page signature and intent keyword, and whole route graphs with intent aliases, and answers
 * natural-language intent queries against them. Every lookup tries an exact case-insensitive match
 * first, then scores candidates by cosine similarity of vectors from one shared TF-IDF index,
 * skipping pairs flagged by the negation check. All state sits behind one lock, and each mutator
 * runs the same steps in order: change the collections, trim to capacity, rebuild the index and
 * cached vectors, then write a JSON snapshot through a temp file and a move.
 */
package com.dradedex.agent.core.route

import com.dradedex.agent.core.experience.UiExperienceEntry
import com.dradedex.agent.core.experience.UiExperienceGraph
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

/**
 * 历史语义执行缓存 —— Intent-to-Graph 持久化路由图库。
 *
 * 在已执行过的页面序列之上实现意图级语义检索：
 * 当视觉系统识别到屏幕处于某个页面签名时，
 * 系统直接使用 TF-IDF + 余弦相似度在该派驻点下查找相似意图。
 *
 * 实现了 [UiExperienceGraph] 接口。
 *
 * @param file 持久化文件路径
 * @param similarityThreshold 语义匹配阈值 θ，默认 0.9
 * @param maxEntries 最大条目数（经验条目 + 路由图合计）
 * @param clock 时钟函数，便于测试注入
 */
class SemanticRouteCache(
    private val file: File,
    val similarityThreshold: Double = DEFAULT_SIMILARITY_THRESHOLD,
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : UiExperienceGraph {

    companion object {
        const val DEFAULT_SIMILARITY_THRESHOLD = 0.9
        const val DEFAULT_MAX_ENTRIES = 512
        const val CURRENT_VERSION = 1
        /**
         * Decoding ignores keys the snapshot classes do not declare, and encoding writes fields
         * even when they hold default values.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }

    init {
        // A threshold outside 0.0..1.0 or a non-positive capacity fails construction with
        // IllegalArgumentException before anything is loaded from disk.
        require(similarityThreshold in 0.0..1.0) { "similarityThreshold must be in [0.0, 1.0]" }
        require(maxEntries > 0) { "maxEntries must be positive" }
    }

    // Guards experiences, routeGraphs, the index and both vector caches; every read and write of
    // them happens inside synchronized(lock).
    private val lock = Any()
    private val experiences = mutableListOf<UiExperienceEntry>()
    // Keyed by graphId, so storing a graph with an existing id replaces it; insertion order
    // decides which entry wins ties in trimCapacityLocked.
    private val routeGraphs = LinkedHashMap<String, CachedRouteGraphEntry>()
    private val tfidfIndex = TfIdfVectorIndex()

    // 预计算的向量缓存：经验条目索引 → 向量；路由图 ID → (意图文本, 向量) 列表
    private val experienceVectors = HashMap<Int, Map<String, Double>>()
    // experienceVectors is keyed by list position, so after any change to experiences it is stale
    // until rebuildIndexLocked runs.
    private val graphIntentVectors = HashMap<String, List<Pair<String, Map<String, Double>>>>()

    init {
        // Must stay after the field declarations, because Kotlin runs initializers top to bottom
        // and loading fills those collections.
        loadFromDiskLocked()
    }

    // ── UiExperienceGraph 接口实现 ────────────────────────────────────────

    override suspend fun lookup(
        appId: String,
        pageSignature: String,
        intent: String,
    ): UiExperienceEntry? {
        // Blank intents never match; the rest are trimmed before comparison.
        if (intent.isBlank()) return null
        val query = intent.trim()

        synchronized(lock) {
            // Only entries with both the same appId and the same pageSignature are considered.
            val candidates = experiences.filter {
                it.appId == appId && it.pageSignature == pageSignature
            }
            if (candidates.isEmpty()) return null

            // 先精确匹配
            val exactMatches = candidates.filter {
                it.intentKeyword.equals(query, ignoreCase = true)
            }
            if (exactMatches.isNotEmpty()) {
                // Among several exact keyword matches, the entry with the highest successCount
                // wins.
                return exactMatches.maxByOrNull { it.successCount }
            }

            // TF-IDF 向量余弦相似度查找
            val queryVec = tfidfIndex.vectorize(query)
            var bestMatch: UiExperienceEntry? = null
            var bestScore = -1.0

            for (entry in candidates) {
                val candidate = entry.intentKeyword.trim()
                if (candidate.isEmpty()) continue
                if (MultilingualSemanticVectorizer.hasNegationMismatch(query, candidate)) continue
                // indexOf returns the first equal entry, and equal entries share an intentKeyword,
                // so the cached vector found this way is the one for this keyword.
                val candidateIdx = experiences.indexOf(entry)
                val candidateVec = experienceVectors[candidateIdx]
                    ?: tfidfIndex.vectorize(candidate)
                val sim = MultilingualSemanticVectorizer.cosine(queryVec, candidateVec)
                // Accepts scores at or above the threshold; a strictly higher score replaces the
                // current best, and an equal score does so only with a higher successCount.
                if (sim >= similarityThreshold && (sim > bestScore ||
                        (sim == bestScore && entry.successCount > (bestMatch?.successCount ?: -1)))) {
                    bestScore = sim
                    bestMatch = entry
                }
            }

            if (bestMatch != null) return bestMatch

            // 回退：包含匹配
            val containsMatch = candidates.filter {
                val kw = it.intentKeyword.trim()
                kw.isNotEmpty() && query.contains(kw, ignoreCase = true) &&
                    !MultilingualSemanticVectorizer.hasNegationMismatch(query, kw)
            }
            if (containsMatch.isNotEmpty()) {
                return containsMatch.maxByOrNull { it.successCount }
            }

            return null
        }
    }

    /**
     * 在经验条目中按意图语义检索，返回命中条目及其相似度；精确匹配时相似度为 1.0。
     */
    fun lookupSemanticExperience(
        appId: String,
        pageSignature: String,
        intent: String,
        minSimilarity: Double = similarityThreshold,
    ): ExperienceCacheHit? {
        // Same exact and cosine tiers as lookup, but with no containment fallback, a caller-chosen
        // minimum and the score returned with the entry.
        if (intent.isBlank()) return null
        val query = intent.trim()

        synchronized(lock) {
            val candidates = experiences.filter {
                it.appId == appId && it.pageSignature == pageSignature
            }
            if (candidates.isEmpty()) return null

            // 先精确匹配
            val exactMatch = candidates.filter {
                it.intentKeyword.equals(query, ignoreCase = true)
            }.maxByOrNull { it.successCount }
            if (exactMatch != null) {
                // An exact hit reports similarity 1.0 and the exact flag, whatever its cosine
                // score would have been.
                return ExperienceCacheHit(exactMatch, 1.0, true)
            }

            // TF-IDF 向量余弦相似度查找
            val queryVec = tfidfIndex.vectorize(query)
            var bestHit: ExperienceCacheHit? = null

            for (entry in candidates) {
                val candidate = entry.intentKeyword.trim()
                if (candidate.isEmpty()) continue
                if (MultilingualSemanticVectorizer.hasNegationMismatch(query, candidate)) continue
                val candidateIdx = experiences.indexOf(entry)
                val candidateVec = experienceVectors[candidateIdx]
                    ?: tfidfIndex.vectorize(candidate)
                val sim = MultilingualSemanticVectorizer.cosine(queryVec, candidateVec)
                if (sim >= minSimilarity && (bestHit == null || sim > bestHit.similarity ||
                        (sim == bestHit.similarity && entry.successCount > bestHit.entry.successCount))) {
                    bestHit = ExperienceCacheHit(entry, sim, false)
                }
            }

            return bestHit
        }
    }

    override suspend fun recordSuccess(entry: UiExperienceEntry) {
        synchronized(lock) {
            // Two entries count as the same experience when app, page, keyword (ignoring case) and
            // macroActions are all equal.
            val existingIndex = experiences.indexOfFirst {
                it.appId == entry.appId &&
                    it.pageSignature == entry.pageSignature &&
                    it.intentKeyword.equals(entry.intentKeyword, ignoreCase = true) &&
                    it.macroActions == entry.macroActions
            }

            if (existingIndex >= 0) {
                val existing = experiences[existingIndex]
                // A repeat success bumps successCount by one and stamps the current clock time.
                experiences[existingIndex] = existing.copy(
                    successCount = existing.successCount + 1,
                    lastVerifiedTimestamp = clock(),
                )
            } else {
                // A new entry keeps a positive caller timestamp; zero or negative is replaced with
                // the clock value.
                experiences += entry.copy(
                    lastVerifiedTimestamp = if (entry.lastVerifiedTimestamp > 0) {
                        entry.lastVerifiedTimestamp
                    } else {
                        clock()
                    },
                )
            }

            // Trimming runs before the rebuild so vector positions match the final list, and the
            // snapshot is written last.
            trimCapacityLocked()
            rebuildIndexLocked()
            persistLocked()
        }
    }

    override suspend fun invalidate(appId: String, pageSignature: String) {
        synchronized(lock) {
            val removed = experiences.removeAll {
                it.appId == appId && it.pageSignature == pageSignature
            }
            // Graphs with a null appId are shared by all apps, so they are dropped for any appId
            // whenever any node has this page signature.
            val removedGraphs = routeGraphs.filter { (_, entry) ->
                (entry.appId == null || entry.appId == appId) &&
                    entry.graph.nodes.values.any { it.pageSignature == pageSignature }
            }.keys.toList()
            for (graphId in removedGraphs) {
                routeGraphs.remove(graphId)
            }
            // Index rebuild and disk write are skipped when nothing matched.
            if (removed || removedGraphs.isNotEmpty()) {
                rebuildIndexLocked()
                persistLocked()
            }
        }
    }

    // ── RouteGraph 扩展：面向完整路由图的 Intent-to-Graph 检索 ──────────

    /**
     * 将路由图存入语义图库，使相似的将来意图可在对应派驻点复用。
     *
     * @param graph 路由图
     * @param appId 应用标识（可选，用于按应用隔离；null 表示通用）
     * @param entryNodeId 派驻入口节点（默认为图的初始节点）
     * @param intentAliases 除图自身 intentKeyword 外的额外语义别名
     */
    suspend fun putRouteGraph(
        graph: RouteGraph,
        appId: String? = null,
        entryNodeId: String = graph.initialNodeId,
        intentAliases: List<String> = emptyList(),
    ) {
        synchronized(lock) {
            val now = clock()
            val existing = routeGraphs[graph.graphId]
            // Old and new aliases are trimmed, blank ones and any equal to the graph's own keyword
            // are dropped, then duplicates removed; existing ["Pay ", "pay"] plus new ["pay"] with
            // keyword "Pay" yields [] because both match the keyword ignoring case, while "pay"
            // with keyword "checkout" yields ["pay"].
            val mergedAliases = (existing?.intentAliases.orEmpty() +
                intentAliases).map { it.trim() }
                .filter { it.isNotEmpty() && !it.equals(graph.intentKeyword.trim(), ignoreCase = true) }
                .distinct()

            val cacheEntry = CachedRouteGraphEntry(
                graph = graph,
                appId = appId ?: existing?.appId,
                entryNodeId = if (graph.nodes.containsKey(entryNodeId)) {
                    // An entry node id absent from the graph falls back to the graph's initial
                    // node.
                    entryNodeId
                } else {
                    graph.initialNodeId
                },
                intentAliases = mergedAliases,
                hitCount = (existing?.hitCount ?: 0) + 1,
                lastVerifiedTimestamp = now,
                lastAccessedTimestamp = now,
            )

            routeGraphs[graph.graphId] = cacheEntry
            trimCapacityLocked()
            rebuildIndexLocked()
            persistLocked()
        }
    }

    /**
     * 在语义图库中按意图余弦相似度检索完整路由图。
     *
     * 核心公式：max_{G ∈ MemoryBank} cos(E(Instruction), E(Intent_G))
     *
     * @param intent 用户当前意图自然语言描述
     * @param appId 可选：限定应用 ID（null 表示不过滤）
     * @param pageSignature 可选：当前识别到的页面签名，用于推断目标节点
     * @param minSimilarity 最低相似度阈值（默认使用 [similarityThreshold]）
     * @return 匹配的路由图命中结果，null 表示无法命中缓存
     */
    suspend fun lookupRouteGraph(
        intent: String,
        appId: String? = null,
        pageSignature: String? = null,
        minSimilarity: Double = similarityThreshold,
    ): RouteCacheHit? {
        if (intent.isBlank()) return null
        val query = intent.trim()

        synchronized(lock) {
            var bestGraph: CachedRouteGraphEntry? = null
            var bestText = query
            var bestScore = -1.0
            var bestExact = false
            // Entries with a null appId match every query, and a null query appId matches every
            // entry.
            val candidates = routeGraphs.values.filter {
                appId == null || it.appId == null || it.appId == appId
            }
            if (candidates.isEmpty()) return null

            val queryVec = tfidfIndex.vectorize(query)

            for (entry in candidates) {
                // The graph keyword and each alias are scored separately; the entry's best text
                // decides.
                val candidateTexts = buildList {
                    add(entry.graph.intentKeyword)
                    addAll(entry.intentAliases)
                }

                for (text in candidateTexts) {
                    val normalized = text.trim()
                    if (normalized.isEmpty() ||
                        MultilingualSemanticVectorizer.hasNegationMismatch(query, normalized)
                    ) {
                        continue
                    }

                    val exact = normalized.equals(query, ignoreCase = true)
                    val sim = when {
                        // Exact text matches skip vectorizing and score 1.0.
                        exact -> 1.0
                        else -> {
                            val itemVecList = graphIntentVectors[entry.graph.graphId]
                            // Uses the vector cached for this trimmed text, vectorizing on the
                            // spot if none was cached.
                            val vec = itemVecList?.firstOrNull { it.first == normalized }?.second
                                ?: tfidfIndex.vectorize(normalized)
                            MultilingualSemanticVectorizer.cosine(queryVec, vec)
                        }
                    }

                    if (sim < minSimilarity) continue
                    // An exact match beats any cosine score; between two of the same kind, higher
                    // similarity wins, then a higher hitCount, otherwise the earlier candidate
                    // stays.
                    val better = bestGraph == null ||
                        (exact && !bestExact) ||
                        (exact == bestExact && sim > bestScore) ||
                        (exact == bestExact && sim == bestScore &&
                            entry.hitCount > (bestGraph.hitCount))

                    if (better) {
                        bestGraph = entry
                        bestText = normalized
                        bestScore = sim
                        bestExact = exact
                    }
                }
            }

            if (bestGraph == null) return null

            // The hit count and access time change in memory only; they reach disk at the next
            // flush or mutating call.
            routeGraphs[bestGraph.graph.graphId] = bestGraph.copy(
                hitCount = bestGraph.hitCount + 1,
                lastAccessedTimestamp = clock(),
            )

            // Resolved from the pre-increment copy, which holds the same graph and entry node.
            val targetNode = resolveTargetNode(bestGraph, pageSignature)
            return RouteCacheHit(
                graph = bestGraph.graph,
                targetNode = targetNode,
                similarity = bestScore,
                matchedIntent = bestText,
                exactMatch = bestExact,
            )
        }
    }

    /**
     * 使指定路由图的缓存失效。
     */
    suspend fun invalidateRouteGraph(graphId: String) {
        synchronized(lock) {
            // Rebuild and write happen only when the id was present.
            val removed = routeGraphs.remove(graphId) != null
            if (removed) {
                rebuildIndexLocked()
                persistLocked()
            }
        }
    }

    /**
     * 显式 flush 持久化状态。
     */
    suspend fun flush() {
        // Writes the current state even if nothing changed, including hit counts from route
        // lookups.
        synchronized(lock) { persistLocked() }
    }

    /** 当前经验条目数 */
    fun size(): Int = synchronized(lock) { experiences.size }

    /** 当前路由图条目数 */
    fun routeGraphCount(): Int = synchronized(lock) { routeGraphs.size }

    fun allRouteGraphs(): List<CachedRouteGraphEntry> =
        synchronized(lock) { routeGraphs.values.toList() }

    fun allExperiences(): List<UiExperienceEntry> =
        synchronized(lock) { experiences.toList() }

    /** 清空所有条目 */
    fun clear() {
        synchronized(lock) {
            experiences.clear()
            routeGraphs.clear()
            experienceVectors.clear()
            graphIntentVectors.clear()
            tfidfIndex.rebuild(emptyList())
            // The file is deleted, not rewritten, so a new instance on the same path starts empty.
            if (file.exists()) file.delete()
        }
    }

    // ── 内部方法 ────────────────────────────────────────────────────────

    private fun resolveTargetNode(
        entry: CachedRouteGraphEntry,
        pageSignature: String?,
    ): RouteGraphNode? {
        // A node whose page signature equals the current one is preferred; otherwise the stored
        // entry node, then the initial node, and null if neither id is in the graph.
        if (pageSignature != null) {
            val match = entry.graph.nodes.values.firstOrNull {
                it.pageSignature == pageSignature
            }
            if (match != null) return match
        }
        return entry.graph.nodes[entry.entryNodeId]
            ?: entry.graph.nodes[entry.graph.initialNodeId]
    }

    // Experiences and route graphs share one capacity, and experiences are evicted first, so
    // storing a route graph can evict experiences while graphs remain untouched until no
    // experiences are left.
    private fun trimCapacityLocked() {
        val totalCount = experiences.size + routeGraphs.size
        if (totalCount <= maxEntries) return

        var toTrim = totalCount - maxEntries
        while (toTrim > 0 && experiences.isNotEmpty()) {
            // Lowest score goes first: successCount times 10^12 plus the timestamp, so with small
            // clock values an entry with successCount 0 at time 5000 scores 5000 and is removed
            // before one with successCount 1 at time 100, which scores 10^12+100.
            val index = experiences.indices.minByOrNull {
                experiences[it].successCount * 1_000_000_000_000L +
                    experiences[it].lastVerifiedTimestamp
            } ?: break
            experiences.removeAt(index)
            toTrim--
        }
        while (toTrim > 0 && routeGraphs.isNotEmpty()) {
            val key = routeGraphs.minByOrNull {
                // Same ordering for graphs, using hitCount and last access time; ties go to the
                // earliest inserted key.
                it.value.hitCount * 1_000_000_000_000L + it.value.lastAccessedTimestamp
            }?.key ?: break
            routeGraphs.remove(key)
            toTrim--
        }
    }

    private fun rebuildIndexLocked() {
        // Every experience keyword and every graph keyword and alias become documents of the
        // index, so weights change whenever any stored text changes.
        val docs = ArrayList<String>(experiences.size + routeGraphs.size * 2)
        for (exp in experiences) docs += exp.intentKeyword
        for (entry in routeGraphs.values) {
            docs += entry.graph.intentKeyword
            docs.addAll(entry.intentAliases)
        }
        tfidfIndex.rebuild(docs)

        experienceVectors.clear()
        // Vectors are keyed by the entry's position in experiences.
        for ((idx, exp) in experiences.withIndex()) {
            experienceVectors[idx] = tfidfIndex.vectorize(exp.intentKeyword)
        }
        graphIntentVectors.clear()
        for (entry in routeGraphs.values) {
            // Keys are trimmed, non-empty and distinct, matching the trimmed text lookupRouteGraph
            // searches for.
            val texts = (listOf(entry.graph.intentKeyword) + entry.intentAliases)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
            graphIntentVectors[entry.graph.graphId] = texts.map { it to tfidfIndex.vectorize(it) }
        }
    }

    private fun loadFromDiskLocked() {
        if (file.exists() && file.isFile) {
            // A read error, a decoding error or a blank file leaves the cache empty instead of
            // failing construction.
            val restored = runCatching {
                val raw = file.readText(Charsets.UTF_8)
                if (raw.isBlank()) null else json.decodeFromString(
                    SemanticRouteCacheSnapshot.serializer(),
                    raw,
                )
            }.getOrNull()

            if (restored != null) {
                experiences.clear()
                experiences.addAll(restored.experiences)
                routeGraphs.clear()
                for (entry in restored.routeGraphs) {
                    // Graphs are re-keyed by their own graphId; with repeated ids, the last one in
                    // the snapshot is kept.
                    routeGraphs[entry.graph.graphId] = entry
                }
            }
        }
        // Runs even when nothing was restored, so the index starts out built from the current
        // contents.
        rebuildIndexLocked()
    }

    private fun persistLocked() {
        val snapshot = SemanticRouteCacheSnapshot(
            version = CURRENT_VERSION,
            experiences = experiences.toList(),
            routeGraphs = routeGraphs.values.toList(),
        )
        // A serialization or write exception escapes to the caller after the in-memory change has
        // been made.
        val encoded = json.encodeToString(SemanticRouteCacheSnapshot.serializer(), snapshot)
        atomicWrite(encoded.toByteArray(Charsets.UTF_8))
    }

    private fun atomicWrite(content: ByteArray) {
        file.parentFile?.mkdirs()
        // The temp file sits beside the target so the move stays on one file system.
        val tmp = File(file.parentFile ?: File("."), "${file.name}.tmp")
        FileOutputStream(tmp).use { fos ->
            fos.write(content)
            // Forces the bytes to storage before the rename, so the renamed file has its full
            // content.
            fos.fd.sync()
        }

        try {
            Files.move(
                tmp.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Where atomic rename is unsupported, a plain replacing move is used, so a reader may
            // briefly see the file mid-replace.
            Files.move(
                tmp.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }
}
