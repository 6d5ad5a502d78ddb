/*
 * Renders structured memory (memory items, temporal facts, task footprints, routine suggestions)
 * as a Markdown document and reads edits to that document back into a MemoryStore. render writes
 * each item of the three editable sections as a bullet ending in an HTML comment that carries id,
 * kind, pinned, status and strength. parse reads bullets only under headings it maps to a
 * MemoryKind, and recovers id, kind, pin flag and keywords from that comment, the [置顶] prefix and
 * the tag suffix. syncEditsToStore feeds the parsed lines to the store as updates, adds, pin
 * changes and, optionally, forgets. The object keeps no mutable state; only formatters and regexes
 * are shared.
 */
package com.dradedex.agent.core.memory

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * MEMORY.md 作为结构化记忆的"人类可读 + 可编辑"投影。
 *
 * - render(items, facts, tasks, routines) → Markdown 文本，每节按当前结构化记忆渲染
 * - parse(markdown) → [ParsedMemoryLine] 列表（按 MemoryKind 拆段 + pinned + keywords）
 * - syncEditsToStore(markdown, store, deleteMissing) → 同步到 store：
 *     * markdown 中新增的行（无 id 标记，或 id 不在库中）且库中无同内容条目 → 调用 store.add()
 *     * deleteMissing 时，库中有但 markdown 中不再出现的 id → store.forget(id)
 *     * markdown 中修改的内容（同 id 不同内容）→ store.update()
 *
 * 设计取舍：
 * - 编辑协议：每条已存在的条目用 `<!-- hana:id=<id> -->` 行尾标记，markdown parse
 *   时按 id 注入回写；markdown 里**没有 id 标记**的行被视为手动新增。
 * - parse 遇到行 `- **事实**：xxx` 等格式不限制 — 给定文本即可，系统不强解析 key-value。
 */
object MarkdownMemoryProjection {

    /**
     * A fixed Locale.US keeps the formatted dates free of the device's default locale.
     */
    private val DATE_FMT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)
    private val DATETIME_FMT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US)

    /** 识别 MEMORY.md 中条目的元数据注释 `<!-- hana:k=v;... -->` */
    private val META_REGEX = Regex("""<!--\s*hana:([^>]+?)\s*-->\s*$""")
    /** 识别 `_(标签: a, b)_` 关键词后缀 */
    private val KEYWORDS_REGEX = Regex("""_\(标签:\s*([^)]+)\)_""")
    /** 识别 markdown 条目：`- xxx` 或 `* xxx` */
    private val BULLET_REGEX = Regex("""^\s*[-*]\s+(.+)$""")

    /**
     * 把当前记忆状态渲染为 Markdown。
     *
     * @param items 长期记忆条目（结构化）
     * @param facts 时态知识图谱三元组
     * @param tasks 当前缓存的任务列表（[TaskMemory]）
     * @param routines 习惯建议
     * @param nowMs 渲染时戳（用于更新时间行）
     * @param zoneId 时区（用于日期格式化）
     * @param maxTasks 渲染中保留的最大任务数（默认 20）
     */
    fun render(
        items: List<MemoryItem>,
        facts: List<TemporalFact> = emptyList(),
        tasks: List<TaskMemory> = emptyList(),
        routines: List<RoutineSuggestion> = emptyList(),
        nowMs: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault(),
        maxTasks: Int = 20
    ): String {
        val sb = StringBuilder()
        sb.append("# Hana Memory (MEMORY.md)\n\n")
        // The timestamp is shown in zoneId, so the same nowMs can print different wall-clock times
        // in different zones.
        sb.append("> 更新时间: ${DATETIME_FMT.format(Instant.ofEpochMilli(nowMs).atZone(zoneId))} ")
        sb.append("| 可直接编辑「事实 / 偏好 / 流程规范」段落中的列表项，同步后会写回记忆库。\n\n")

        // ── 三段式记忆条目（按 kind 拆段，置顶优先）──
        val sorted = items.sortedWith(
            compareByDescending<MemoryItem> { it.pinned }
                .thenByDescending { it.lastAccessedAt ?: it.updatedAt }
        )

        // Each section filters the already sorted list, so pinned items come first, then the most
        // recently accessed, with updatedAt used when lastAccessedAt is null.
        renderMemorySection(sb, "## 事实 (Facts)", sorted.filter { it.kind == MemoryKind.fact })
        renderMemorySection(sb, "## 偏好 (Preferences)", sorted.filter { it.kind == MemoryKind.preference })
        renderMemorySection(sb, "## 流程规范 (Procedures)", sorted.filter { it.kind == MemoryKind.procedure })

        // ── 时态三元组段 ──
        sb.append("## 时态知识图谱 (Temporal Fact Graph)").append('\n')
        // Active facts are ordered newest validFrom first.
        val activeFacts = facts.filter { it.isActive }.sortedByDescending { it.validFrom }
        // Invalidated facts are ordered by invalidAt, or by validFrom when invalidAt is null.
        val invalidFacts = facts.filter { !it.isActive }.sortedByDescending { it.invalidAt ?: it.validFrom }
        // This heading maps to no kind in parse, so neither the placeholder nor the fact bullets
        // below are read back as memory items.
        if (activeFacts.isEmpty() && invalidFacts.isEmpty()) {
            sb.append("- _(暂无关系三元组)_").append('\n')
        } else {
            activeFacts.forEach { f ->
                val since = DATE_FMT.format(Instant.ofEpochMilli(f.validFrom).atZone(zoneId))
                sb.append("- **${f.subject}** —[${f.relation}]→ **${f.objectValue}** _(有效自 $since)_").append('\n')
            }
            invalidFacts.forEach { f ->
                val untilStr = f.invalidAt?.let { DATE_FMT.format(Instant.ofEpochMilli(it).atZone(zoneId)) } ?: "-"
                val superId = f.supersededBy?.let { ", 由 `$it` 替代" } ?: ""
                sb.append("- ~~${f.subject} —[${f.relation}]→ ${f.objectValue}~~ _(失效于 $untilStr$superId)_").append('\n')
            }
        }
        sb.append('\n')

        // ── 任务足迹段 ──
        sb.append("## 日常足迹 (Recent Task Footprints)").append('\n')
        // coerceAtLeast(0) turns a negative maxTasks into zero tasks, because take would throw on
        // a negative count. With 30 tasks and maxTasks 20, only the 20 newest are rendered.
        val tasksToRender = tasks.sortedByDescending { it.timestamp }.take(maxTasks.coerceAtLeast(0))
        if (tasksToRender.isEmpty()) {
            sb.append("- _(暂无任务执行足迹)_").append('\n')
        } else {
            tasksToRender.forEach { t ->
                val ts = DATETIME_FMT.format(Instant.ofEpochMilli(t.timestamp).atZone(zoneId))
                val statusMark = if (t.success) "✅" else "⚠️"
                // A task with no apps is labelled "系统".
                val app = t.apps.joinToString(" → ").ifEmpty { "系统" }
                sb.append("- [$ts] $statusMark **${t.goal}** → ${t.conclusion} ")
                    .append("_(${app}, ${t.keySteps.size} 步)_").append('\n')
            }
        }
        sb.append('\n')

        // ── Routine 建议段 ──
        sb.append("## 习惯与 Routine 建议 (Routine Suggestions)").append('\n')
        if (routines.isEmpty()) {
            sb.append("- _(暂无自动化习惯建议)_").append('\n')
        } else {
            routines.sortedByDescending { it.confidence }.forEach { s ->
                val seq = s.appSequence.joinToString(" → ")
                // Confidence is a fraction printed as a whole percentage, e.g. 0.856 becomes
                // "86%".
                val conf = String.format(Locale.US, "%.0f%%", s.confidence * 100)
                val time = s.timeWindow?.let { " [$it]" } ?: ""
                sb.append("- **${s.title}** (`$seq`, ${s.occurrences} 次, 置信度 $conf)$time — ${s.suggestedTrigger}")
                    .append('\n')
            }
        }

        // trimEnd drops the blank lines left after the last section, so the text ends with exactly
        // one newline.
        return sb.toString().trimEnd() + "\n"
    }

    /**
     * Writes one editable section in the layout that parse reads back.
     */
    private fun renderMemorySection(sb: StringBuilder, heading: String, list: List<MemoryItem>) {
        sb.append(heading).append('\n')
        if (list.isEmpty()) {
            // parse skips this placeholder, so an empty section yields no items.
            sb.append("- _(暂无)_").append('\n')
        } else {
            list.forEach { item ->
                val pinnedMark = if (item.pinned) "[置顶] " else ""
                // The tag suffix uses the same shape as KEYWORDS_REGEX, so parse can recover the
                // keywords.
                val tags = if (item.keywords.isNotEmpty()) " _(标签: ${item.keywords.joinToString(", ")})_" else ""
                val status = if (item.status == MemoryStatus.pending) " [待批准]" else ""
                // Strength is written with two decimals, e.g. 0.8 becomes "0.80"; parse does not
                // read it back.
                val strengthStr = String.format(Locale.US, "%.2f", item.strength)
                // 行尾元数据注释，parse 时据此回写
                val typeTag = "<!-- hana:id=${item.id};kind=${item.kind.name};pinned=${item.pinned};" +
                    "status=${item.status.name};strength=$strengthStr -->"
                // Example: "- [置顶] 喜欢咖啡 _(标签: 饮品)_ [待批准] <!--
                // hana:id=a1;kind=preference;pinned=true;status=pending;strength=0.80 -->". The
                // metadata comes last because META_REGEX only matches at the end of the line.
                sb.append("- ${pinnedMark}${item.content}${tags}$status $typeTag").append('\n')
            }
        }
        sb.append('\n')
    }

    /**
     * 解析 MEMORY.md 文本为结构化条目。
     *
     * 段落→MemoryKind 映射按标题关键字匹配（`事实`/Facts → fact / `偏好`/Preferences → preference /
     * `流程`/Procedures → procedure）。其他段落的条目被跳过（如时态三元组、足迹、routine 建议）。
     *
     * 同步语义：
     * - markdown 行带 `<!-- hana:id=<id> -->` 标记 → 真实条目，id 用于回写
     * - markdown 行不带标记 → 视为手动新增
     * - markdown 删除某条 → 由 [syncEditsToStore] 根据"原有 id 不在解析结果中"判定
     */
    fun parse(markdown: String): List<ParsedMemoryLine> {
        // lines() accepts \n, \r\n and \r line endings.
        val lines = markdown.lines()
        val results = mutableListOf<ParsedMemoryLine>()
        // Bullets before the first recognised heading are ignored, because kind starts as null.
        var kind: MemoryKind? = null
        for (raw in lines) {
            val line = raw.trim()
            // 段落标题
            if (line.startsWith("## ")) {
                // The checks run in order, so a heading that contains both "事实" and "偏好" counts as
                // fact.
                kind = when {
                    line.contains("事实") || line.contains("Facts", ignoreCase = true) -> MemoryKind.fact
                    line.contains("偏好") || line.contains("Preferences", ignoreCase = true) -> MemoryKind.preference
                    line.contains("流程") || line.contains("Procedures", ignoreCase = true) -> MemoryKind.procedure
                    else -> null  // 其他段落不解析为记忆条目
                }
                continue
            }
            // Bullets under unmapped headings, such as footprints or routines, are skipped here.
            val k = kind ?: continue
            val match = BULLET_REGEX.matchEntire(line) ?: continue
            val body = match.groupValues[1].trim()
            // && binds tighter than ||, so any body wrapped in "_(" and ")_" counts as a
            // placeholder and is skipped.
            if (body == "_(暂无)_" || body.startsWith("_(") && body.endsWith(")_")) continue

            // 解析 hana 元数据注释
            var content = body
            var id: String? = null
            var pinned = false
            var lineKind = k
            // META_REGEX is anchored at the end of the line, so only a trailing metadata comment
            // is read.
            val meta = META_REGEX.find(content)
            if (meta != null) {
                content = content.removeRange(meta.range).trim()
                val metaMap = parseMeta(meta.groupValues[1])
                // A blank id becomes null, so the line is treated as a new entry.
                id = metaMap["id"]?.takeIf { it.isNotBlank() }
                // An unknown kind name falls back to the section's kind. A valid marker kind wins
                // over the section, so an item moved under another heading keeps its original
                // kind.
                lineKind = metaMap["kind"]?.let { ek -> MemoryKind.entries.firstOrNull { it.name == ek } } ?: k
                // The `[置顶]` prefix decides pinned; removing the prefix unpins the item even when
                // the marker still says pinned=true.
                pinned = metaMap["pinned"]?.toBooleanStrictOrNull() ?: false
            }

            // 解析 [置顶]
            if (content.startsWith("[置顶]")) {
                content = content.removePrefix("[置顶]").trim()
                pinned = true
            } else {
                pinned = false
            }

            // 解析 [待批准]
            if (content.endsWith("[待批准]")) {
                // The pending mark is stripped before the tags are read, matching the order render
                // writes them in.
                content = content.removeSuffix("[待批准]").trim()
            }

            // 解析 keywords
            var keywords: List<String> = emptyList()
            // Only the first tag group is read. Keywords are split on both ASCII and full-width
            // commas, and empty entries are dropped.
            val tags = KEYWORDS_REGEX.find(content)
            if (tags != null) {
                keywords = tags.groupValues[1].split(',', '，')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                content = content.removeRange(tags.range).trim()
            }

            // A bullet left empty after stripping, for example one holding only a marker, produces
            // no entry.
            if (content.isNotBlank()) {
                results += ParsedMemoryLine(
                    id = id,
                    kind = lineKind,
                    content = content,
                    keywords = keywords,
                    pinned = pinned
                )
            }
        }
        return results
    }

    /**
     * Example: "id=a1; pinned=true" gives {id=a1, pinned=true}. Parts without "=" or with an empty
     * key are dropped, a repeated key keeps its last value, and a value may itself contain "=".
     */
    private fun parseMeta(raw: String): Map<String, String> {
        return raw.split(';')
            .mapNotNull { kv ->
                val eq = kv.indexOf('=')
                if (eq <= 0) null else kv.substring(0, eq).trim() to kv.substring(eq + 1).trim()
            }
            .toMap()
    }

    /**
     * 把 MEMORY.md 的编辑同步到记忆库。
     *
     * @param markdown 当前 MEMORY.md 完整文本
     * @param store 记忆库
     * @param deleteMissing true 时，id 在 store 但不在 markdown → 视为用户删除 → forget；
     *   false 时只增 + 更新，不删
     * @return 同步结果：每种操作的计数
     */
    @JvmOverloads
    fun syncEditsToStore(
        markdown: String,
        store: MemoryStore,
        deleteMissing: Boolean = false
    ): MarkdownSyncResult {
        // If the store cannot be reloaded, a default result is returned and nothing is changed.
        if (!store.reloadIfNeeded()) return MarkdownSyncResult()

        val parsed = parse(markdown)
        // This snapshot is taken before any change, so the deletion pass only considers items that
        // existed before this sync.
        val existingById = store.items.value.associateBy { it.id }
        var added = 0
        var updated = 0
        var deleted = 0
        var skipped = 0
        // Every change made in one sync shares a single source and timestamp.
        val sourceTime = store.clock()
        val source = MemorySource(
            "manual",
            atMs = sourceTime,
            channel = "memory_md"
        )
        // Ids that must survive the deletion pass.
        val touched = HashSet<String>()

        parsed.forEach { line ->
            val existing = line.id?.let { existingById[it] }
            when {
                existing != null -> {
                    // 真实条目 → 检查内容及关键词是否变化
                    touched += existing.id
                    // Keyword lists are compared in order, so reordering tags counts as a change.
                    // A pin change alone is not counted as updated.
                    val contentChanged = line.content != existing.content
                    val keywordsChanged = line.keywords != existing.keywords
                    if (contentChanged || keywordsChanged) {
                        val r = store.update(
                            id = existing.id,
                            content = line.content,
                            keywords = line.keywords,
                            source = source
                        )
                        // Failed updates are counted as skipped, which is reported as rejected.
                        if (r.isSuccess) updated++ else skipped++
                    }
                    // pinned 同步
                    if (line.pinned != existing.pinned) {
                        // The pin result is not counted in the totals.
                        store.setPinned(existing.id, line.pinned)
                    }
                }
                else -> {
                    // 手写/用户新增的行（或 id 不在库中）→ 检查是否已有同 content（避免重复添加）
                    val duplicate = store.items.value.firstOrNull {
                        // Duplicates match on kind and trimmed content only. This also covers
                        // lines whose id is no longer in the store.
                        it.kind == line.kind && it.content.trim() == line.content.trim()
                    }
                    if (duplicate != null) {
                        // A matched duplicate is kept from deletion, but its pin and keywords are
                        // not synced.
                        touched += duplicate.id
                    } else {
                        val r = store.add(
                            kind = line.kind,
                            content = line.content,
                            keywords = line.keywords,
                            source = source
                        )
                        if (r.isSuccess) {
                            added++
                            val newId = (r.getOrThrow() as Change.Added).item.id
                            touched += newId
                            if (line.pinned) {
                                // 新增的列表项带 [置顶]
                                store.setPinned(newId, true)
                            }
                        } else {
                            skipped++
                        }
                    }
                }
            }
        }

        // Forgetting runs only after every line has been processed, so touched is complete by
        // then.
        if (deleteMissing) {
            existingById.forEach { (id, _) ->
                if (id !in touched) {
                    // Failed forgets are not counted.
                    val r = store.forget(id)
                    if (r.isSuccess) deleted++
                }
            }
        }

        // skipped is reported as rejected.
        return MarkdownSyncResult(added = added, updated = updated, deleted = deleted, rejected = skipped)
    }
}
