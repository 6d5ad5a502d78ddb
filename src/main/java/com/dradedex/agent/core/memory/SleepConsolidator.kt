/*
 * Tidies a local memory store offline in three passes, with no model calls. deduplicateMemories
 * groups stored items by kind and status, greedily folds near-duplicates into the highest-priority
 * item through MemoryStore.forget and mergeStats, and counts the removals. mineRoutines turns
 * successful tasks into app-name sequences and counts repeated 2–4 app runs and cross-task
 * hand-offs. It then drops patterns contained in stronger longer ones and scores the rest as
 * RoutineSuggestion objects. consolidate runs deduplication before mining and rendering, so the
 * rendered Markdown sees the merged store.
 */
package com.dradedex.agent.core.memory

import java.time.ZoneId
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * 记忆"睡眠固化"（Sleep Consolidation）。
 *
 * 对本地记忆库做定期整理，三件事：
 *
 *  1. **去重** —— 合并重复/近似重复的持久记忆（[deduplicateMemories]）；
 *  2. **规律挖掘** —— 从任务执行史里挖出高频重复的操作序列（[mineRoutines]）；
 *  3. **固化** —— 把整理结果渲染成 Markdown（[consolidate]）。
 *
 * 全部纯算法、纯离线，不调用模型。
 */
object SleepConsolidator {

    /** 视为近似重复的 Jaccard 相似度阈值。 */
    private const val NEAR_DUP_JACCARD_THRESHOLD = 0.85

    /** 关键词过少时的去重下限，避免误合并。 */
    private const val MIN_TERMS_FOR_FUZZY_DEDUP = 3

    /** 规律挖掘：跨任务连续性窗口（毫秒）——相邻两个任务的时间戳相差不超过 30 分钟，
     *  视为同一工作流的连续执行。 */
    private const val CROSS_TASK_SESSION_WINDOW_MS = 30 * 60 * 1000L

    // ─────────── 1. 去重 ───────────

    /**
     * 对 [MemoryStore] 中的持久记忆做去重，合并两类重复：
     *
     *  1. **精确/规范化重复**：文本去空格、标点、大小写后完全相同；
     *  2. **近似重复**：同 [MemoryKind]、同 status，关键词 Jaccard 相似度 ≥
     *     [NEAR_DUP_JACCARD_THRESHOLD](0.85)。
     *
     * 保留规则：pinned 优先；其次 accessCount+useCount 最高；再次 strength
     * 最高；最后 updatedAt 最新。被合并的条目 accessCount/useCount 计入
     * 保留条目，strength 取高，keywords 取并集。
     *
     * 无重复时返回 0、不触发存储回写。
     *
     * @return 被合并（删除）的条目数。
     */
    fun deduplicateMemories(store: MemoryStore): Int {
        // If reloadIfNeeded returns false, the method returns 0 before reading items, so nothing
        // is forgotten or merged.
        if (!store.reloadIfNeeded()) return 0
        val all = store.items.value
        if (all.size < 2) return 0

        // Counts only forget calls that returned success, so it can be lower than the number of
        // ids marked removed.
        var merged = 0
        // 仅在同 kind、同 status 内比较，避免跨类别误合并。
        val groups = all.groupBy { it.kind to it.status }
        // The removed set is rebuilt for each group, and items in different groups are never
        // compared.
        for ((_, group) in groups) {
            if (group.size < 2) continue
            // 保留优先级排序
            val sorted = group.sortedWith(
                compareByDescending<MemoryItem> { it.pinned }
                    .thenByDescending { it.accessCount + it.useCount }
                    .thenByDescending { it.strength }
                    .thenByDescending { it.updatedAt },
            )
            // Both maps are built once per group and keyed by id. The `!!` lookups below rely on
            // every sorted item having an entry here.
            val normTexts = sorted.associate { it.id to normalizeForDedup(it.content) }
            val termsById = sorted.associate { it.id to Tokenize.terms(it.content.lowercase()).toSet() }
            val removed = HashSet<String>()

            // Greedy pass in priority order: each surviving item absorbs every later item that
            // matches it directly. Matching is not transitive: if A matches B and B matches C but
            // A does not match C, C stays.
            for (i in sorted.indices) {
                val keeper = sorted[i]
                if (keeper.id in removed) continue
                val mergedKeywords = keeper.keywords.toMutableList()
                // These start at 0 because they sum only the merged items' counts. The keeper's
                // own counts are not added here.
                var mergedAccessCount = 0
                var mergedUseCount = 0
                var mergedStrength = keeper.strength
                var anyMerged = false
                var mergedPinned = keeper.pinned

                for (j in (i + 1) until sorted.size) {
                    val other = sorted[j]
                    if (other.id in removed) continue
                    // Each candidate is compared against the keeper's own text and terms, not
                    // against the keywords collected so far.
                    if (!isNearDuplicate(normTexts[keeper.id]!!, termsById[keeper.id]!!,
                                        normTexts[other.id]!!, termsById[other.id]!!)) continue
                    // The id is marked removed and its stats are folded in before forget is
                    // called, whatever forget returns.
                    removed.add(other.id)
                    mergedAccessCount += other.accessCount
                    mergedUseCount += other.useCount
                    mergedStrength = max(mergedStrength, other.strength)
                    anyMerged = true
                    // pinned：保留者已 pinned 优先，否则只要任一被合并者 pinned 就 pin 它
                    if (other.pinned) mergedPinned = true
                    for (k in other.keywords) if (k !in mergedKeywords) mergedKeywords.add(k)
                    // Keywords are unioned in first-seen order. The keeper's list comes first,
                    // then new ones from each merged item.
                    if (store.forget(other.id).isSuccess) merged++
                }

                // mergeStats runs once per keeper, and only when at least one item was absorbed.
                if (anyMerged) {
                    store.mergeStats(keeper.id, mergedKeywords, mergedAccessCount, mergedUseCount, mergedStrength, mergedPinned)
                }
            }
        }
        return merged
    }

    /** 规范化去重：去空格、标点、小写后比较。 */
    private fun normalizeForDedup(text: String): String =
        PUNCT_OR_SPACE.replace(text.lowercase(), "")

    private fun isNearDuplicate(
        normA: String, termsA: Set<String>,
        normB: String, termsB: Set<String>,
    ): Boolean {
        // Texts that normalize to the empty string (only spaces, punctuation or symbols) never
        // match on this exact path.
        if (normA.isNotEmpty() && normA == normB) return true
        // With fewer than 3 distinct terms on either side, only an exact normalized match counts
        // as a duplicate.
        if (termsA.size < MIN_TERMS_FOR_FUZZY_DEDUP || termsB.size < MIN_TERMS_FOR_FUZZY_DEDUP) return false
        val intersection = termsA.count { it in termsB }
        val union = termsA.size + termsB.size - intersection
        // Example: 6 terms fully contained in 7 terms gives 6/7 ≈ 0.857, which passes. 4 and 4
        // terms sharing 3 gives 3/5 = 0.6, which fails.
        return union > 0 && intersection.toDouble() / union >= NEAR_DUP_JACCARD_THRESHOLD
    }

    // ─────────── 2. 规律挖掘 ───────────

    /**
     * 从持久化任务执行史上挖掘"操作规律"。把每个 [TaskMemory] 映射为一条
     * 应用使用序列，统计**高频重复模式**并给出自动化/快捷入口建议。
     *
     * **多应用模式有两类：**
     *  1. 连续重复序列：长度 2~4 的应用序列在 ≥ [minOccurrences] 个任务里
     *     连续出现。
     *  2. 跨任务连续性：相邻两个任务的时间戳相差不超过 30 分钟，且前一任务的
     *     末尾应用 != 后一任务的首应用，二元组 `(末尾_A, 首_B)` 被识别为「跨任务
     *     工作流」。
     *
     * 只含单个应用、且该应用不在任何多应用规律里的任务，按应用分组；若出现
     * 次数足够且集中在某个时段，生成单应用的时段快捷建议。
     *
     * @param minOccurrences 序列至少出现次数（默认 2，低于 2 时按 2 处理）
     */
    fun mineRoutines(
        tasks: List<TaskMemory>,
        minOccurrences: Int = 2,
        nowMs: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): List<RoutineSuggestion> {
        // ~~~~~~ minOccurrences <2 时静默兜底抬到 2 ~~~~~~
        val effectiveMin = max(minOccurrences, 2)

        // ~~~~~~ 只用成功任务；按时间戳升序排好，跨任务窗口才成立 ~~~~~~
        val candidates = tasks.filter { it.success }.sortedBy { it.timestamp }
        // With fewer successful tasks than the threshold, no pattern can reach the required
        // support.
        if (candidates.size < effectiveMin) return emptyList()

        // Pairs keep the ascending timestamp order, which the adjacent-pair loop below depends on.
        val sequences = candidates.map { it to extractAppSequence(it) }

        // ~~~~~~ 维度 1：同任务内连续重复 κ-gram ~~~~~~
        // 限制 length∈[2,4]；同一任务内相同序列只计一次。
        val gramSupport = LinkedHashMap<List<String>, MutableList<TaskMemory>>()
        for ((task, apps) in sequences) {
            if (apps.size < 2) continue
            // Runs are capped at 4 apps, so a 6-app task contributes lengths 2 to 4 only.
            val maxLen = min(4, apps.size)
            val seenInTask = HashSet<List<String>>()
            for (len in 2..maxLen) {
                // Example: [a, b, c] yields [a, b], [b, c] and [a, b, c].
                for (start in 0..apps.size - len) {
                    val seq = apps.subList(start, start + len).toList()
                    // A run repeated inside one task, such as [a, b] in a, b, a, b, counts that
                    // task once.
                    if (seenInTask.add(seq)) {
                        // Insertion order is kept, and the later stable sort leaves ties in
                        // first-seen order.
                        gramSupport.getOrPut(seq) { mutableListOf() }.add(task)
                    }
                }
            }
        }

        // ~~~~~~ 维度 2：跨任务连续性 (末尾_A, 首_B) 二元组 ~~~~~~
        // 相邻任务在窗口内时取 (末尾, 首) 二元组作为规律键，计入后一任务。
        for (i in 0 until sequences.size - 1) {
            // The list holds at least 2 entries here because of the earlier size check, so this
            // loop runs at least once.
            val (taskA, appsA) = sequences[i]
            val (taskB, appsB) = sequences[i + 1]
            if (appsA.isEmpty() || appsB.isEmpty()) continue
            val gap = taskB.timestamp - taskA.timestamp
            // The window is inclusive: a gap of exactly 1,800,000 ms still counts. After sorting,
            // the gap is never negative.
            if (gap !in 0L..CROSS_TASK_SESSION_WINDOW_MS) continue
            val last = appsA.last()
            val first = appsB.first()
            // A hand-off to the same app, ignoring case, is not a workflow boundary.
            if (last.equals(first, ignoreCase = true)) continue
            val key = listOf(last, first)
            // This key shares its bucket with in-task bigrams, so A→B inside tasks and across
            // tasks add to one count.
            val bucket = gramSupport.getOrPut(key) { mutableListOf() }
            // 同一任务只计一次
            if (bucket.none { it.id == taskB.id }) bucket.add(taskB)
        }

        // Sorting longest first, then by support, ensures every longer pattern is already in kept
        // before a shorter one is tested.
        val routines = gramSupport
            .filter { it.value.size >= effectiveMin }
            .entries
            .sortedWith(
                compareByDescending<Map.Entry<List<String>, List<TaskMemory>>> { it.key.size }
                    .thenByDescending { it.value.size },
            )

        // ~~~~~~ 包含关系去重：短的被长的包含且 occurrences ≤ 长的 → 丢弃短的 ~~~~~~
        val kept = mutableListOf<Pair<List<String>, List<TaskMemory>>>()
        for ((seq, taskList) in routines) {
            // Example: if [a, b, c] with 3 tasks is kept, then [a, b] with 3 tasks is dropped, but
            // [a, b] with 5 tasks stays.
            val subsumed = kept.any { (longerSeq, longerTasks) ->
                longerSeq.size > seq.size &&
                    containsSublist(longerSeq, seq) &&
                    longerTasks.size >= taskList.size
            }
            if (!subsumed) kept.add(seq to taskList)
        }

        // ~~~~~~ 规律建议（多应用序列） ~~~~~~
        val suggestions = mutableListOf<RoutineSuggestion>()
        for ((appSequence, taskList) in kept) {
            val timeWindow = dominantTimeWindow(taskList.map { it.timestamp }, zoneId)
            val occurrences = taskList.size
            // Example: 3 occurrences with a time window give 0.5 + 0.3 + 0.1 = 0.9. 5 occurrences
            // with a window would give 1.2, which is capped at 0.99.
            val confidence = min(0.99, 0.50 + (occurrences - 1) * 0.15 + if (timeWindow != null) 0.10 else 0.0)
            val appNames = appSequence.joinToString(" → ") { shortAppName(it) }
            // The id comes from the joined sequence's String.hashCode printed as unsigned hex, so
            // the same sequence gives the same id on every run.
            val id = "rt_" + appSequence.joinToString("_").hashCode().toUInt().toString(16)

            // substringBefore(' ') keeps only the bucket name, dropping the bracketed hour range.
            val title = if (timeWindow != null) {
                "${timeWindow.substringBefore(' ')}习惯：$appNames"
            } else {
                "高频联动：$appNames"
            }

            val desc = if (timeWindow != null) {
                "检测到您在 $timeWindow 常执行「$appNames」（${occurrences} 次），可一键创建自动化 Routine"
            } else {
                "检测到跨应用固定序列「$appNames」（已出现 ${occurrences} 次），建议保存为快捷 Routine"
            }

            // Up to 3 distinct goals, taken in task order.
            val taskGoals = taskList.map { it.goal }.distinct().take(3)
            suggestions.add(RoutineSuggestion(
                id = id, title = title, appSequence = appSequence,
                occurrences = occurrences, confidence = confidence,
                timeWindow = timeWindow, suggestedTrigger = desc,
                sampleGoals = taskGoals, detectedAtMs = nowMs,
            ))
        }

        // ~~~~~~ 单应用时间窗高频 ~~~~~~
        // 多应用 kept 里的应用不再单独出一条"高频使用：XX"孤立边。
        val multiAppSet = suggestions.flatMap { it.appSequence }.toSet()
        // Only tasks whose extracted sequence is exactly one app qualify. Empty sequences are
        // ignored.
        val singleAppTasks = sequences.filter { (_, apps) ->
            apps.size == 1 && apps.first() !in multiAppSet
        }
        val byApp = singleAppTasks.groupBy { it.second.first() }
        for ((app, tasksOfApp) in byApp) {
            if (tasksOfApp.size < effectiveMin) continue
            val taskList = tasksOfApp.map { it.first }
            // A single-app suggestion needs a dominant time window. Without one, the app is
            // skipped.
            val timeWindow = dominantTimeWindow(taskList.map { it.timestamp }, zoneId) ?: continue
            val occurrences = taskList.size
            // Example: 2 occurrences give 0.60. 5 would give 1.05, which is capped at 0.95.
            val confidence = min(0.95, 0.45 + (occurrences - 1) * 0.15)
            val name = shortAppName(app)
            // The separate prefix keeps single-app ids apart from multi-app ids built from the
            // same text.
            val id = "rt_single_" + app.hashCode().toUInt().toString(16)
            val session = timeWindow.substringBefore(' ')
            val title = "${session}常用：$name"
            val desc = "检测到您在 $timeWindow 高频使用 $name（${occurrences} 次），建议设为时段快捷入口"
            val taskGoals = taskList.map { it.goal }.distinct().take(3)
            suggestions.add(RoutineSuggestion(
                id = id, title = title, appSequence = listOf(app),
                occurrences = occurrences, confidence = confidence,
                timeWindow = timeWindow, suggestedTrigger = desc,
                sampleGoals = taskGoals, detectedAtMs = nowMs,
            ))
        }

        // The final order mixes both kinds by confidence, then by occurrence count.
        return suggestions.sortedWith(
            compareByDescending<RoutineSuggestion> { it.confidence }
                .thenByDescending { it.occurrences },
        )
    }

    // ─────────── 3. 一站式固化 ───────────

    /**
     * 一站式睡眠固化：去重记忆 → 挖掘规律 → 渲染 Markdown。
     * @param zoneId 规律挖掘使用的时区（默认系统时区；测试可注入 UTC 保证确定性）。
     */
    fun consolidate(
        memoryStore: MemoryStore,
        taskMemoryStore: TaskMemoryStore?,
        factGraph: TemporalFactGraph? = null,
        minRoutineOccurrences: Int = 2,
        nowMs: Long = memoryStore.clock(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Pair<ConsolidationReport, String> {
        // Deduplication must come first, because activeMemories below is read from the store after
        // merges and deletions.
        val deduplicated = deduplicateMemories(memoryStore)
        // With no task store, the task list is empty and mineRoutines returns an empty list.
        val tasks = taskMemoryStore?.getAll() ?: emptyList()
        val suggestions = mineRoutines(
            tasks = tasks,
            minOccurrences = minRoutineOccurrences,
            nowMs = nowMs,
            zoneId = zoneId,
        )
        val activeMemories = memoryStore.items.value
        val facts = factGraph?.allFacts() ?: emptyList()
        val markdown = MarkdownMemoryProjection.render(
            items = activeMemories,
            facts = facts,
            tasks = tasks,
            routines = suggestions,
            nowMs = nowMs,
            zoneId = zoneId,
        )
        // The report records only the Markdown length. The full text is returned as the second
        // element of the pair.
        return ConsolidationReport(
            deduplicatedCount = deduplicated,
            routinesDetected = suggestions,
            markdownLength = markdown.length,
            completedAtMs = nowMs,
        ) to markdown
    }

    // ─────────── 内部辅助 ───────────

    /** 把 TaskMemory 映射为应用名序列。
     *  • 首选 [TaskMemory.apps]；
     *  • apps 不足 2 个时，追加 [TaskMemory.keySteps] 中形如包名的 note；
     *  • 仍为空则返回 empty list（不参与模式匹配）。*/
    private fun extractAppSequence(task: TaskMemory): List<String> {
        val seq = mutableListOf<String>()
        for (app in task.apps) {
            val trimmed = app.trim()
            if (trimmed.isNotBlank()) seq.add(trimmed)
        }
        // keySteps notes are appended after the apps only when fewer than 2 non-blank apps were
        // found.
        if (seq.size < 2) {
            // apps 字段缺失或只有 1 个：尝试从 keySteps 补全
            for (step in task.keySteps) {
                val note = step.note?.trim()
                // A note must start with a letter and contain at least one dot-separated segment:
                // "com.example.app" matches, "settings" does not.
                if (!note.isNullOrEmpty() && PACKAGE_LIKE.matches(note)) seq.add(note)
            }
        }
        // 消除相邻重复（忽略大小写，"a,a,b" → "a,b"）
        val deduped = mutableListOf<String>()
        for (a in seq) {
            // Only adjacent repeats are collapsed. "a, b, a" stays as three entries.
            if (deduped.isEmpty() || !deduped.last().equals(a, ignoreCase = true)) deduped.add(a)
        }
        return deduped
    }

    /** 判断时间戳列表中是否有 ≥60% 集中在一个时段。*/
    private fun dominantTimeWindow(timestamps: List<Long>, zoneId: ZoneId): String? {
        if (timestamps.isEmpty()) return null
        // Hours map to buckets 6–9, 10–13, 14–17 and 18–22. Every other hour, including 23 and
        // 0–5, falls into the late-night bucket.
        val buckets = timestamps.map { ts ->
            val hour = java.time.Instant.ofEpochMilli(ts).atZone(zoneId).hour
            when (hour) {
                in 6..9   -> "早间 (06:00-10:00)"
                in 10..13 -> "午间 (10:00-14:00)"
                in 14..17 -> "下午 (14:00-18:00)"
                in 18..22 -> "晚间 (18:00-23:00)"
                else      -> "深夜 (23:00-06:00)"
            }
        }
        val counts = buckets.groupingBy { it }.eachCount()
        // Ties between equally large buckets resolve to whichever one maxByOrNull meets first in
        // the map.
        val (topBucket, topCount) = counts.maxByOrNull { it.value } ?: return null
        // Example: 3 of 5 timestamps in one bucket gives 0.6, which qualifies. 2 of 4 gives 0.5,
        // which returns null.
        return if (topCount.toDouble() / timestamps.size >= 0.6) topBucket else null
    }

    /** "com.netease.cloudmusic" → "Cloudmusic"；无可用段则原样。*/
    private fun shortAppName(pkg: String): String {
        // Example: "com.example.music" leaves [example, music], giving "Music". "com.android"
        // leaves nothing, so the input is returned unchanged.
        val segments = pkg.split('.').filter { it.isNotBlank() && it !in setOf("com", "cn", "org", "net", "app", "android", "ugc") }
        val last = segments.lastOrNull() ?: return pkg
        // Only the first character is title-cased, with a fixed locale. The rest keeps its
        // original case.
        return last.replaceFirstChar { c -> c.titlecase(Locale.US) }
    }

    private fun containsSublist(full: List<String>, sub: List<String>): Boolean {
        if (sub.size > full.size) return false
        // Sliding-window equality check. An empty sub matches at index 0.
        for (i in 0..full.size - sub.size) {
            if (full.subList(i, i + sub.size) == sub) return true
        }
        return false
    }

    /**
     * Matches runs of whitespace, punctuation and symbol characters. normalizeForDedup deletes
     * them entirely.
     */
    private val PUNCT_OR_SPACE = Regex("[\\s\\p{P}\\p{S}]+")
    private val PACKAGE_LIKE = Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+$")
}
