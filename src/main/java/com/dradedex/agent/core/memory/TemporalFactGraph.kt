/*
 * Keeps a list of time-bounded subject, relation and object facts, publishes it through a
 * StateFlow and can mirror it to a persistence store. The mutating methods run under one lock,
 * build a new list from the current one and pass it to commit, which saves before publishing.
 * Readers take the current list without locking. Apart from clear and reload, mutations never drop
 * facts: invalidation stores a copy with an end time and a successor id. A failed load blocks
 * every commit until reload succeeds or clear runs.
 */
package com.dradedex.agent.core.memory

import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 带有效期的事实图：支持断言、失效、按实体查询、历史与快照查询，以及从种子事实出发的多跳检索。
 */
class TemporalFactGraph(
    private val persistence: TemporalFactPersistence? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val ids: () -> String = { "tf_" + UUID.randomUUID().toString().replace("-", "").take(12) },
) {
    // Serializes mutations and reload; the query methods skip it and read whichever whole list
    // _facts holds at that moment.
    private val lock = Any()
    // Set when the last load failed; commits are refused so the stored file is kept as it is.
    @Volatile private var loadFailed = false
    // Runs loadInitial during construction, so persistence and loadFailed must be initialized
    // above this line; if loadFailed were declared later, its false initializer would erase a
    // failure recorded here.
    private val _facts = MutableStateFlow(loadInitial())
    val facts: StateFlow<List<TemporalFact>> = _facts.asStateFlow()

    constructor(
        file: File,
        clock: () -> Long = { System.currentTimeMillis() },
        ids: () -> String = { "tf_" + UUID.randomUUID().toString().replace("-", "").take(12) },
    ) : this(FileTemporalFactPersistence(file), clock, ids)

    // With no persistence the graph starts empty and commits are allowed; any exception from load
    // leaves it empty but sets loadFailed.
    private fun loadInitial(): List<TemporalFact> =
        try { persistence?.load().orEmpty().also { loadFailed = false } } catch (_: Exception) { loadFailed = true; emptyList() }

    // Replaces the published list without saving it; a successful load clears loadFailed, so
    // commits work again.
    fun reload(): List<TemporalFact> = synchronized(lock) {
        val data = loadInitial()
        _facts.value = data
        data
    }

    /**
     * 断言一条事实。若已存在 subject+relation+objectValue 完全一致的有效事实，直接返回该事实。
     *
     * supersedeExisting=true（默认）：同 subject+relation 的其余有效事实被
     * 标记为被新事实取代（invalidAt = validFrom，supersededBy = 新事实 id）。
     *
     * supersedeExisting=false：新事实与已有事实并存，
     * 这样"主人喜欢紫色"和"主人喜欢蓝色"可以并存为多个 valid fact。
     */
    @JvmOverloads
    fun assertFact(
        subject: String,
        relation: String,
        objectValue: String,
        validFrom: Long = clock(),
        supersedeExisting: Boolean = true,
        source: String? = null,
    ): TemporalFact = synchronized(lock) {
        // Trimming and collapsing whitespace runs make "owner   likes" and " owner likes" the same
        // stored text.
        val cleanSubject = clean(subject)
        val cleanRelation = clean(relation)
        val cleanObject = clean(objectValue)
        // The message lambda only runs when a part is blank after cleaning, and it throws
        // MemoryRejected itself, so callers see that instead of IllegalArgumentException.
        require(cleanSubject.isNotEmpty() && cleanRelation.isNotEmpty() && cleanObject.isNotEmpty()) {
            throw MemoryRejected("too_long")
        }
        for (text in listOf(cleanSubject, cleanRelation, cleanObject)) {
            // Each cleaned part is checked separately; any non-null result rejects the whole fact
            // before anything changes.
            when (SensitiveFilter.hit(text)) {
                null -> Unit
                else -> throw MemoryRejected("sensitive")
            }
        }
        val current = _facts.value

        // 完全一致（triple 精确匹配）→ 去重返回现有
        val exact = current.firstOrNull {
            it.isActive && it.subject.equals(cleanSubject, true) &&
                it.relation.equals(cleanRelation, true) &&
                it.objectValue.equals(cleanObject, true)
        }
        // A duplicate returns the stored fact as it is; the new validFrom, source and
        // supersedeExisting are ignored and nothing is saved.
        if (exact != null) return exact

        val fact = TemporalFact(
            id = ids(),
            subject = cleanSubject,
            relation = cleanRelation,
            objectValue = cleanObject,
            validFrom = validFrom,
            source = source,
        )

        // For example, with (owner, likes, purple) active, asserting (owner, likes, blue) at T
        // stores purple again with invalidAt = T and supersededBy set to the blue id. The new fact
        // is always appended, so the list keeps insertion order.
        val next = if (supersedeExisting) {
            current.map { existing ->
                if (existing.isActive && existing.subject.equals(cleanSubject, true) &&
                    existing.relation.equals(cleanRelation, true)
                ) {
                    existing.copy(
                        invalidAt = validFrom,
                        supersededBy = fact.id,
                    )
                } else existing
            } + fact
        } else {
            current + fact
        }

        // If saving throws, the exception propagates and the new fact is neither published nor
        // returned.
        commit(next)
        fact
    }

    /** 手动使事实失效（不依赖新事实） */
    @JvmOverloads
    fun invalidate(factId: String, invalidAt: Long = clock(), supersededBy: String? = null): Boolean = synchronized(lock) {
        val current = _facts.value
        var changed = false
        // Only an active fact with this id is changed, and supersededBy is overwritten, with null
        // by default; an unknown or already ended id returns false and saves nothing.
        val next = current.map { fact ->
            if (fact.id == factId && fact.isActive) {
                changed = true
                fact.copy(invalidAt = invalidAt, supersededBy = supersededBy)
            } else fact
        }
        if (changed) commit(next)
        changed
    }

    @JvmOverloads
    fun invalidateWhere(subject: String, relation: String, objectValue: String? = null, invalidAt: Long = clock()): Int = synchronized(lock) {
        val cleanSubject = clean(subject)
        val cleanRelation = clean(relation)
        // A null objectValue matches every object, so all active facts for the subject and
        // relation end together; supersededBy is left unchanged.
        val cleanObject = objectValue?.let { clean(it) }
        var count = 0
        val next = _facts.value.map { fact ->
            val objectMatch = cleanObject == null || fact.objectValue.equals(cleanObject, true)
            if (fact.isActive && fact.subject.equals(cleanSubject, true) &&
                fact.relation.equals(cleanRelation, true) && objectMatch
            ) {
                count += 1
                fact.copy(invalidAt = invalidAt)
            } else fact
        }
        if (count > 0) commit(next)
        count
    }

    /** 查询涉及该 entity 的 facts；includeInvalid 时含已失效事实，给出 atMs 时按该时刻的有效性过滤。 */
    @JvmOverloads
    fun queryByEntity(entity: String, includeInvalid: Boolean = false, atMs: Long? = null): List<TemporalFact> {
        val normalized = clean(entity).lowercase()
        if (normalized.isEmpty()) return emptyList()
        return _facts.value
            .filter { fact ->
                val isCurrentlyValid = fact.isActive
                // Containment works in both directions: the entity "alice smith" matches subject
                // "alice", and "ali" matches it too. The relation is never compared.
                val matchesEntity = fact.subject.lowercase().contains(normalized) ||
                    fact.objectValue.lowercase().contains(normalized) ||
                    normalized.contains(fact.subject.lowercase()) ||
                    normalized.contains(fact.objectValue.lowercase())
                // When atMs is given, includeInvalid is ignored and isValidAt alone decides.
                val matchesTemporal = atMs?.let { ts -> fact.isValidAt(ts) } ?: (includeInvalid || isCurrentlyValid)
                matchesEntity && matchesTemporal
            }
            .sortedByDescending { it.validFrom }
    }

    /** 直接匹配有效事实（subject/relation/objectValue 忽略大小写精确匹配） */
    @JvmOverloads
    fun queryActive(subject: String? = null, relation: String? = null, objectValue: String? = null): List<TemporalFact> {
        // Null arguments act as wildcards, so calling it with no arguments returns every active
        // fact, newest validFrom first.
        val cleanSubject = subject?.let { clean(it) }
        val cleanRelation = relation?.let { clean(it) }
        val cleanObject = objectValue?.let { clean(it) }
        return _facts.value
            .filter { fact ->
                fact.isActive &&
                    (cleanSubject == null || fact.subject.equals(cleanSubject, true)) &&
                    (cleanRelation == null || fact.relation.equals(cleanRelation, true)) &&
                    (cleanObject == null || fact.objectValue.equals(cleanObject, true))
            }
            .sortedByDescending { it.validFrom }
    }

    /**
     * 多跳检索。
     *
     *   1. 种子：按 query 与 subject/relation/objectValue 的包含关系及 token 命中计分，分数 > 0 的事实为种子。
     *   2. 从种子的 subject/objectValue 实体逐跳展开：第 n 跳新关联到的事实得分 1/n，已有分数的事实不覆盖。
     *   3. 按分数、validFrom 降序排序，返回前 limit 条。
     */
    @JvmOverloads
    fun relatedFacts(query: String, hops: Int = 2, limit: Int = 12, includeInvalid: Boolean = false): List<TemporalFact> {
        if (limit <= 0) return emptyList()
        val cleanQuery = clean(query).lowercase()
        if (cleanQuery.isEmpty()) return emptyList()
        // Inactive facts are filtered out before seeding, so unless includeInvalid is set they
        // cannot act as seeds or link entities during expansion.
        val current = _facts.value.let { if (includeInvalid) it else it.filter { f -> f.isActive } }
        if (current.isEmpty()) return emptyList()

        // Query tokens take no single-character unigrams; fact tokens in matchScore use the Tokenize
        // default.
        val queryTokens = Tokenize.terms(cleanQuery, withUnigrams = false).toSet()
        val scored = current
            .mapNotNull { fact ->
                val score = matchScore(cleanQuery, queryTokens, fact)
                if (score > 0) fact to score else null
            }
        if (scored.isEmpty()) return emptyList()

        // Keyed by id with insertion order kept. Any seed scores at least 2, because one shared
        // token adds 2 and one containment adds 3, while expansion scores are at most 0.5, so
        // seeds always rank above expanded facts.
        val factScores = linkedMapOf<String, Pair<TemporalFact, Double>>()
        val seedEntities = linkedSetOf<String>()
        for ((f, s) in scored) {
            factScores[f.id] = f to s.toDouble()
            seedEntities.add(f.subject.lowercase())
            seedEntities.add(f.objectValue.lowercase())
        }
        val seen = LinkedHashSet(seedEntities)
        var frontier: Set<String> = seedEntities.toSet()

        // Runs hops - 1 rounds: round 1 scores 1/2 and round 2 scores 1/3. The default hops = 2
        // gives one round, and hops <= 1 returns seeds only.
        for (hop in 1 until hops.coerceAtLeast(1)) {
            if (frontier.isEmpty()) break
            val newEntities = linkedSetOf<String>()
            val shareDistance = 1.0 / (hop + 1) // 距离种子越远，贡献分数越低
            for (fact in current) {
                val a = fact.subject.lowercase()
                val b = fact.objectValue.lowercase()
                // Links depend only on equal lowercased subject or object strings; relations never
                // connect facts.
                val linked = a in frontier || b in frontier
                if (!linked) continue
                // A fact that already has a score keeps it, so a seed or an earlier hop keeps its
                // higher value.
                if (fact.id !in factScores) {
                    factScores[fact.id] = fact to shareDistance
                }
                // Entities in seen are never expanded again, and the next frontier holds only
                // entities first reached in this round.
                if (a !in seen) newEntities.add(a)
                if (b !in seen) newEntities.add(b)
            }
            seen.addAll(newEntities)
            frontier = newEntities
        }

        // Equal scores are ordered by newer validFrom; limit is applied after sorting.
        return factScores
            .values
            .sortedWith(compareByDescending<Pair<TemporalFact, Double>> { it.second }.thenByDescending { it.first.validFrom })
            .map { it.first }
            .take(limit)
    }

    /** @return 0 = 未命中；>0 = 命中分（query 含 subject/relation/objectValue + token 命中） */
    private fun matchScore(query: String, queryTokens: Set<String>, fact: TemporalFact): Int {
        val subject = fact.subject.lowercase()
        val relation = fact.relation.lowercase()
        val obj = fact.objectValue.lowercase()
        var score = 0
        // Each part adds 3 if it contains the query or the query contains it. For example, the
        // query "owner likes blue" scores 9 against (owner, likes, blue) before tokens are
        // counted.
        if (query.contains(subject) || subject.contains(query)) score += 3
        if (query.contains(relation) || relation.contains(query)) score += 3
        if (query.contains(obj) || obj.contains(query)) score += 3
        // Each distinct query token found among the fact's tokens adds 2.
        if (queryTokens.isNotEmpty()) {
            val factTokens = (Tokenize.terms(subject) + Tokenize.terms(relation) + Tokenize.terms(obj)).toSet()
            score += queryTokens.count { it in factTokens } * 2
        }
        return score
    }

    // Includes ended facts, oldest first, so a superseded value is listed before the fact that
    // replaced it.
    fun historyOf(subject: String, relation: String): List<TemporalFact> {
        val cleanSubject = clean(subject)
        val cleanRelation = clean(relation)
        return _facts.value
            .filter { it.subject.equals(cleanSubject, true) && it.relation.equals(cleanRelation, true) }
            .sortedBy { it.validFrom }
    }

    // Validity at the timestamp is decided only by isValidAt; the result is newest first.
    fun snapshotAt(timestampMs: Long): List<TemporalFact> = _facts.value
        .filter { it.isValidAt(timestampMs) }
        .sortedByDescending { it.validFrom }

    // Returns the published list, inactive facts included, in insertion order.
    fun allFacts(): List<TemporalFact> = _facts.value

    // loadFailed is reset first so the check in commit passes; the store is then overwritten with
    // an empty list.
    fun clear() = synchronized(lock) { loadFailed = false; commit(emptyList()) }

    // The save runs first and its errors propagate, so the in-memory state only changes once
    // stored.
    private fun commit(next: List<TemporalFact>) {
        // Throws IllegalStateException while the last load has failed, so a partial or empty list
        // never replaces the stored data.
        check(!loadFailed) { "stored facts could not be loaded" }
        // If save throws, _facts keeps the previous list.
        persistence?.save(next)
        _facts.value = next
    }

    private fun clean(text: String): String = WHITESPACE.replace(text.trim(), " ")

    private companion object {
        // Matches any run of whitespace, including tabs and newlines, which clean turns into a
        // single space.
        private val WHITESPACE = Regex("\\s+")
    }
}
