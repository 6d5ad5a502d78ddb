/*
 * Keeps the long-term memory list as a StateFlow that mirrors what was last saved through
 * MemoryPersistence, and routes every change through one lock. Mutating methods first confirm the
 * store was loaded, then validate and clean input, build a new immutable list, and pass it to
 * commit, which saves before publishing. Items evicted when the list reaches limit go to a cold
 * archive, which is either persisted or held in an in-process map. Add, update and forget record
 * undo snapshots under generated tokens. Recall, search hits and archive restores refresh each
 * item's retention strength through reinforceUsed.
 */
package com.dradedex.agent.core.memory

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 长期记忆仓库：单一真相源 + 同步持久化 + UI 可观察。上层只能通过这里改记忆。
 *
 * 写入校验：长度上限 / SensitiveFilter（content、keywords、source.quote）。
 * `procedure` 新增时为待审；非 manual 来源修改 `procedure` 会退回待审。
 *
 * 存储可用性（[reloadIfNeeded]）：load() 异常 => 只读失败态（写操作全拒绝 `unavailable`），
 * 持久化文件一个字节都不覆写——读不到≠为空，绝不能擦掉用户真实记忆。重试成功才转写。
 */
class MemoryStore(
    private val persistence: MemoryPersistence,
    val clock: () -> Long,
    private val ids: () -> String,
    val limit: Int = 500,
    // 冷仓持久化；null 时降级为内存 fallback。
    private val archivePersistence: MemoryArchivePersistence? = null,
) {
    /**
     * 存储是否已可信加载：load() 成功后转写模式接管一切写入。
     * 由 [tryLoad] 在同一次调用内完成判定+赋值。
     */
    @Volatile
    private var loaded: Boolean = false

    /**
     * init 时一次性快照：持久化列表 or 空。load 抛（存储离线）注入空并标记不可用——写入前会先 reloadIfNeeded，
     * 恢复后以磁盘现状为基。
     */
    private val _items = MutableStateFlow(tryLoad() ?: emptyList())
    /**
     * Read-only view for observers; commit always publishes a brand-new list instance rather than
     * mutating the old one, so collectors see every change.
     */
    val items: StateFlow<List<MemoryItem>> = _items.asStateFlow()

    /** 所有读-改-写临界区共用这一把锁。 */
    private val lock = Any()

    /**
     * 冷仓：被淘汰的旧记忆独立存放（不进主库检索）。
     * 有 archivePersistence 时由它持久化；无则本进程内存 fallback（同生命周期）。
     * 用 LinkedHashMap 保留插入（淘汰）顺序。
     */
    private val fallbackArchive = LinkedHashMap<String, MemoryItem>()

    /**
     * 内存 undo 栈：不落盘，进程被杀即失效（撤销只在本次生命周期内有效）。value=undo 快照。
     */
    private val undos = LinkedHashMap<String, Change>()

    /** 是否已从（可信）持久化加载——UI 用它区分"存储离线"与"真的没记忆"。 */
    val available: Boolean
        get() = loaded

    /**
     * 统一持久化恢复入口：锁内 try-load，成功才置 loaded。已 loaded 立即返回 true；
     * 未 loaded 则重试 load——成功转写、失败保持只读（false）。
     */
    fun reloadIfNeeded(): Boolean = synchronized(lock) {
        // Once loaded is true it is never set back to false, so after one successful load this
        // returns true without touching persistence again.
        if (loaded) true
        else {
            // A failed retry leaves the current in-memory list untouched, so a store that was
            // offline at init stays empty and read-only.
            val items = tryLoad() ?: return@synchronized false
            // The list on disk replaces whatever was shown, so writes that follow build on the
            // persisted state.
            _items.value = items
            true
        }
    }

    /**
     * 安全读：成功取自持久化内容并置 loaded，失败返回 null。
     */
    private fun tryLoad(): List<MemoryItem>? = try {
        // loaded is declared above _items, so its false initializer runs before _items calls this
        // during construction; declared the other way round, it would overwrite the true set here.
        val items = persistence.load()
        // Set only after load returns normally, so an exception leaves loaded false and commit
        // keeps refusing writes.
        loaded = true
        items
    } catch (_: Exception) {
        null
    }

    /** 加入一条记忆。成功返回可撤销 Change.Added；不可用/校验/敏感/满 返回失败。 */
    fun add(
        kind: MemoryKind,
        content: String,
        keywords: List<String>,
        source: MemorySource,
    ): Result<Change.Added> = synchronized(lock) {
        // Every rejection is returned as a failed Result carrying a reason code instead of being
        // thrown; only an exception from persistence can escape.
        if (!reloadIfNeeded()) return@synchronized Result.failure(MemoryRejected("unavailable"))
        val trimmed = clean(content)
        val clean = cleanKeywords(keywords)
        check(trimmed, clean, source)?.let { return@synchronized Result.failure(it) }
        // 关闭记忆（limit<=0）立即拒绝。
        if (limit <= 0) return@synchronized Result.failure(MemoryRejected("memory_full"))
        val now = clock()
        var next = _items.value
        // Eviction count is size minus limit plus one: with limit 500 and 500 items, 1 item is
        // archived and the new one makes 500 again; with 503 items, 4 are archived.
        if (next.size >= limit) {
            // 主库满：让出最不该被保留的条目给归档，新记忆留在主库。
            val (kept, archived) = splitForArchive(next, next.size - limit + 1, now)
            next = kept
            if (archived.isEmpty()) return@synchronized Result.failure(MemoryRejected("memory_full"))
            // The evicted items are written to the archive before the main list is saved by
            // commit.
            archiveItems(archived)
        }
        // procedure 新增时为待审；其余记忆直接生效。
        val item = MemoryItem(
            id = ids(),
            kind = kind,
            content = trimmed,
            keywords = clean,
            source = source,
            status = if (kind == MemoryKind.procedure) MemoryStatus.pending else MemoryStatus.active,
            createdAt = now,
            updatedAt = now,
        )
        // The new item is always appended at the end of the list.
        commit(next + item)
        // remember supplies the generated undo token that ends up in the returned Change.
        Result.success(remember { Change.Added(item, it) })
    }

    /** 修改已有记忆的 content（记录 replaces）。keywords 省略=保留原值；给值=明确替换（可改也可清空）。 */
    fun update(
        id: String,
        content: String,
        keywords: List<String>? = null,
        source: MemorySource? = null,
    ): Result<Change.Updated> = synchronized(lock) {
        // As with add, an offline store rejects the call with "unavailable" after one reload
        // attempt.
        if (!reloadIfNeeded()) return@synchronized Result.failure(MemoryRejected("unavailable"))
        val old = _items.value.find { it.id == id }
            ?: return@synchronized Result.failure(MemoryRejected("not_found"))
        // 显式传入 source 且非 manual 时，procedure 退回 pending：非用户确认的修改不得让待审候选生效。
        val fromUserConfirmation = source == null || source.type == "manual"
        // keywords/source 省略时沿用原值。
        val trimmed = clean(content)
        // Passing an empty list clears the keywords, while null keeps the old ones.
        val clean = keywords?.let { cleanKeywords(it) } ?: old.keywords
        val newSource = source ?: old.source
        check(trimmed, clean, newSource)?.let { return@synchronized Result.failure(it) }
        // Status only changes for procedure items; other kinds keep their old status whatever the
        // source.
        val status = if (old.kind == MemoryKind.procedure && !fromUserConfirmation) MemoryStatus.pending else old.status
        val now = clock()
        // replaces holds the content from just before the last real change: editing "A" to "B"
        // stores "A", and saving "B" again unchanged keeps "A".
        val replaces = if (trimmed != old.content) old.content else old.replaces
        val updated = old.copy(
            content = trimmed,
            keywords = clean,
            source = newSource,
            status = status,
            updatedAt = now,
            replaces = replaces,
        )
        // Mapping over the current list keeps the item in its original position.
        commit(_items.value.map { if (it.id == id) updated else it })
        Result.success(remember { Change.Updated(updated, old, it) })
    }

    /** 逻辑删除（从列表移除），返回可撤销 Change.Forgot。 */
    fun forget(id: String): Result<Change.Forgot> = synchronized(lock) {
        if (!reloadIfNeeded()) return@synchronized Result.failure(MemoryRejected("unavailable"))
        val old = _items.value.find { it.id == id }
            ?: return@synchronized Result.failure(MemoryRejected("not_found"))
        // The removed item lives on only in the undo snapshot, so it can come back only through
        // undo with the returned token.
        commit(_items.value.filter { it.id != id })
        Result.success(remember { Change.Forgot(old, it) })
    }

    /** 撤销一次改动。updated 仅在记录后对象仍未变化时可撤销（否则说明后续又改过，安全拒绝）。 */
    fun undo(token: String): Boolean = synchronized(lock) {
        // Unknown or already used tokens return false; each token succeeds at most once because it
        // is removed after a successful undo.
        val snap = undos[token] ?: return@synchronized false
        val current = _items.value
        val restored = when (snap) {
            is Change.Added -> {
                // 撤销新增：删掉这条（即使 pinned 也清除——撤销新增就是移除该条）。
                current.filter { it.id != snap.item.id }
            }
            is Change.Updated -> {
                // 撤销修改：仅当记录后对象仍是我们写时那份（content/keywords/source 均未变），
                // 否则说明后续又改过，安全拒绝。
                val found = current.find { it.id == snap.item.id } ?: return@synchronized false
                // pinned and usage counters are left out of this comparison, so recalls or pinning
                // after the edit do not block the undo.
                if (found.content != snap.item.content || found.keywords != snap.item.keywords || found.source != snap.item.source) {
                    return@synchronized false
                }
                // 只回滚内容字段；pinned 与使用/访问统计保留当前值（undo 不取消召回）。
                val reverted = snap.before.copy(
                    pinned = found.pinned,
                    lastUsedAt = found.lastUsedAt,
                    useCount = found.useCount,
                    lastAccessedAt = found.lastAccessedAt,
                    accessCount = found.accessCount,
                    strength = found.strength,
                )
                // status, replaces and updatedAt come from the pre-edit snapshot, so undoing an
                // edit that sent a procedure back to pending restores its earlier status.
                current.map {
                    if (it.id == reverted.id) {
                        reverted
                    } else {
                        it
                    }
                }
            }
            is Change.Forgot -> {
                // 撤销遗忘：重新加回到列表末尾。
                current.filter { it.id != snap.before.id } + snap.before
            }
        }
        // The token is dropped only after commit returns; if the save throws, the token stays and
        // the undo can be tried again.
        commit(restored)
        undos.remove(token)
        true
    }

    /** 把审核通过的 pending 记忆转 active。 */
    fun approve(id: String): Boolean = synchronized(lock) {
        // Checks loaded directly and does not retry loading, so while storage is offline this just
        // returns false.
        if (!loaded) return@synchronized false
        // Returns false for an unknown id or an item that is already active.
        if (_items.value.none { it.id == id && it.status == MemoryStatus.pending }) return@synchronized false
        commit(_items.value.map { if (it.id == id) it.copy(status = MemoryStatus.active) else it })
        true
    }

    /** 钉选/取消钉选。未加载或 id 不存在时无操作。 */
    fun setPinned(id: String, pinned: Boolean) = synchronized(lock) {
        // Unlike add or update, no reload is tried here, so the call is silently ignored while
        // storage is offline.
        if (!loaded) return@synchronized
        if (_items.value.none { it.id == id }) return@synchronized
        commit(_items.value.map { if (it.id == id) it.copy(pinned = pinned) else it })
    }

    /**
     * 原子提交被召回的记忆：基于【当前】列表映射，id 仍在就强化并更新 lastUsedAt/useCount；
     * 已被删则跳过，绝不复活。
     */
    fun markUsed(ids: List<String>) = synchronized(lock) {
        // Ids that are not in the list are skipped, so a memory forgotten in the meantime is never
        // brought back.
        if (ids.isEmpty() || !loaded) return@synchronized
        val idSet = ids.toSet()
        val now = clock()
        // Commits even when no id matched, rewriting the same list; incrementUser counts this as a
        // real use and refreshes lastUsedAt.
        commit(_items.value.map { if (it.id in idSet) it.reinforceUsed(now, incrementUser = true) else it })
    }

    /**
     * 强化遗忘状态：检索命中会更新 lastAccessedAt 和 accessCount。无匹配则不提交。
     */
    fun markAccessed(ids: List<String>) = synchronized(lock) {
        if (ids.isEmpty() || !loaded) return@synchronized
        val idSet = ids.toSet()
        val now = clock()
        // Set only when at least one id matches, so a call with only unknown ids saves nothing.
        var changed = false
        val updated = _items.value.map {
            if (it.id in idSet) {
                changed = true
                it.reinforceUsed(now, incrementUser = false)
            } else it
        }
        if (changed) commit(updated)
    }

    /**
     * 搜索记忆；reinforce 为 true 时命中的项会自动强化（accessCount/strength 提升 + lastAccessedAt 刷新）。
     */
    fun search(
        query: String,
        limit: Int = 8,
        includePending: Boolean = false,
        reinforce: Boolean = true,
    ): List<Pair<MemoryItem, Double>> = synchronized(lock) {
        // An offline store returns no results instead of failing.
        if (!reloadIfNeeded()) return@synchronized emptyList()
        val now = clock()
        val index = MemoryIndex(_items.value, now)
        // Scores are computed before reinforcement, so the returned order and scores reflect the
        // pre-access state.
        val results = index.search(query, limit, includePending)
        if (reinforce && results.isNotEmpty()) {
            val ids = results.map { it.first.id }.toSet()
            // 收集强化后的条目，按 id 替换结果中的旧对象。
            val reinforced = HashMap<String, MemoryItem>(ids.size)
            // The index and the commit read the same list under the lock, so no other write can
            // land between scoring and reinforcing.
            commit(_items.value.map { item ->
                if (item.id in ids) {
                    val r = item.reinforceUsed(now, incrementUser = false)
                    reinforced[r.id] = r
                    r
                } else item
            })
            // Callers receive the reinforced copies with the original scores, matching what was
            // just saved.
            results.map { (item, score) -> (reinforced[item.id] ?: item) to score }
        } else results
    }

    /** 归档记忆快照：有冷仓持久化时读取它（读失败视为空），否则取内存 fallback。 */
    fun archivedItems(): List<MemoryItem> = synchronized(lock) {
        // With archive persistence configured a read error yields an empty list and the in-memory
        // map is not consulted; the map is used only when no archive persistence exists.
        archivePersistence?.runCatching { this.loadArchive() }?.getOrElse { emptyList() }
            ?: fallbackArchive.values.toList()
    }

    /** 在归档中检索。 */
    fun searchArchive(query: String, limit: Int = 8, includePending: Boolean = false): List<Pair<MemoryItem, Double>> = synchronized(lock) {
        val items = archivedItems()
        if (items.isEmpty()) return@synchronized emptyList()
        // Archive search ranks with the same MemoryIndex as the main list but never reinforces or
        // saves anything.
        MemoryIndex(items, clock()).search(query, limit, includePending)
    }

    /** 把归档记忆取回主库并强化。主库满时触发归档腾位。 */
    fun restoreFromArchive(id: String): Result<MemoryItem> = synchronized(lock) {
        if (!reloadIfNeeded()) return@synchronized Result.failure(MemoryRejected("unavailable"))
        // Checked before touching the archive, so with memory disabled nothing is moved.
        if (limit <= 0) return@synchronized Result.failure(MemoryRejected("memory_full"))
        val items = archivedItems()
        val item = items.find { it.id == id }
            ?: return@synchronized Result.failure(MemoryRejected("not_found"))
        val now = clock()
        val reinforced = item.reinforceUsed(now, incrementUser = false)
        // Any copy of the same id already in the main list is dropped first, so the restored item
        // cannot appear twice.
        val active = _items.value.filter { it.id != id }
        var kept = active
        // The same size minus limit plus one rule as add makes room for the restored item.
        val archived = if (active.size >= limit) {
            val res = splitForArchive(active, active.size - limit + 1, now)
            kept = res.first
            res.second
        } else emptyList()
        // 冷仓：去掉取回的条目，补上腾位归档的条目；再写主库。
        val newArchive = items.filter { it.id != id } + archived
        // The archive is rewritten as a whole before the main list is saved.
        replaceArchive(newArchive)
        // The restored item is appended at the end of the main list.
        commit(kept + reinforced)
        Result.success(reinforced)
    }

    /** 合并新记忆到已有条目：替换关键词、累加计数、取较大强度（上限 365）、合并置顶。 */
    fun mergeStats(
        id: String,
        mergedKeywords: List<String>,
        extraAccessCount: Int,
        extraUseCount: Int,
        minStrength: Double,
        pinned: Boolean,
    ): Boolean = synchronized(lock) {
        if (!reloadIfNeeded()) return@synchronized false
        val old = _items.value.find { it.id == id } ?: return@synchronized false
        val cleanedKw = cleanKeywords(mergedKeywords)
        // Negative extras are clamped to zero, so counts never go down: extra -3 adds 0.
        val newAccessCount = old.accessCount + extraAccessCount.coerceAtLeast(0)
        val newUseCount = old.useCount + extraUseCount.coerceAtLeast(0)
        // Strength takes the larger value, capped at 365: old 400 with minimum 10 gives 365, old 2
        // with minimum 5 gives 5.
        val newStrength = maxOf(old.strength, minStrength).coerceAtMost(365.0)
        val updated = old.copy(
            keywords = cleanedKw,
            accessCount = newAccessCount,
            useCount = newUseCount,
            strength = newStrength,
            pinned = old.pinned || pinned,
            updatedAt = clock(),
        )
        commit(_items.value.map { if (it.id == id) updated else it })
        true
    }

    /** 一键清空记忆：活跃库、冷仓与 undo 栈一并清除。 */
    fun clearAll() = synchronized(lock) {
        undos.clear()
        fallbackArchive.clear()
        archivePersistence?.runCatching { this.clearArchive() }
        // loaded is forced to true without reading storage, so commit accepts the write and an
        // empty list is saved even if the earlier load failed.
        loaded = true
        commit(emptyList())
    }

    /**
     * 强化遗忘状态（锁内逻辑，由 markUsed、markAccessed、search、restoreFromArchive 共用）。
     * 读取上次强化时刻作为 older，当前时刻为 newer，算出最新 strength。
     */
    private fun MemoryItem.reinforceUsed(now: Long, incrementUser: Boolean): MemoryItem {
        // The reference time falls back from last access to last use to last update, so a
        // never-touched item is measured from its latest edit.
        val previousTime = this.lastAccessedAt ?: this.lastUsedAt ?: this.updatedAt
        val newStrength = EbbinghausRetention.reinforce(this.strength, previousTime, now)
        // With incrementUser false only the access fields and strength change; useCount and
        // lastUsedAt stay as they were.
        val newUseCount = if (incrementUser) this.useCount + 1 else this.useCount
        val newLastUsedAt = if (incrementUser) now else this.lastUsedAt
        return this.copy(
            lastUsedAt = newLastUsedAt,
            useCount = newUseCount,
            lastAccessedAt = now,
            accessCount = this.accessCount + 1,
            strength = newStrength,
        )
    }

    /** 按 archivalScore 升序（再按 updatedAt、createdAt）切分：返回（留主库，归档），前 [count] 条归档（调用方持锁）。 */
    private fun splitForArchive(items: List<MemoryItem>, count: Int, now: Long): Pair<List<MemoryItem>, List<MemoryItem>> {
        // Returns everything as kept when nothing needs evicting.
        if (count <= 0 || items.isEmpty()) return items to emptyList()
        val sorted = items.sortedWith(
            compareBy<MemoryItem> {
                // The same reference-time fallback as reinforceUsed; ties on the score are broken
                // by oldest updatedAt, then oldest createdAt.
                val referenceTime = it.lastAccessedAt ?: it.lastUsedAt ?: it.updatedAt
                EbbinghausRetention.archivalScore(
                    referenceTime,
                    now,
                    it.strength,
                    it.accessCount,
                    it.useCount,
                    it.pinned,
                )
            }
                .thenBy { it.updatedAt }
                .thenBy { it.createdAt },
        )
        val archivedIds = sorted.take(count).map { it.id }.toSet()
        // Filtering the input instead of the sorted list keeps both halves in their original
        // order.
        return items.filter { it.id !in archivedIds } to items.filter { it.id in archivedIds }
    }

    /** 把被淘汰的旧记忆归档（调用方已持锁）。优先持久化；无持久化时退化为本进程内存。 */
    private fun archiveItems(items: List<MemoryItem>) {
        if (items.isEmpty()) return
        if (archivePersistence != null) {
            // Persisted archives are appended to, while the in-memory fallback overwrites entries
            // that share an id.
            archivePersistence.appendArchive(items)
        } else {
            items.forEach { fallbackArchive[it.id] = it }
        }
    }

    /** 冷仓整表替换（调用方已持锁）。 */
    private fun replaceArchive(items: List<MemoryItem>) {
        if (archivePersistence != null) {
            // Replaces the whole archive, so callers must pass the complete new contents.
            archivePersistence.saveArchive(items)
        } else {
            fallbackArchive.clear()
            items.forEach { fallbackArchive[it.id] = it }
        }
    }

    /** 返回被拒原因；null 表示通过。检查长度，并对 content、keywords、source.quote 做敏感过滤。 */
    private fun check(content: String, keywords: List<String>, source: MemorySource): MemoryRejected? {
        // Empty content is also reported as "too_long"; the 200 limit counts Kotlin string length
        // after cleaning.
        if (content.isEmpty() || content.length > MAX_CONTENT) return MemoryRejected("too_long")
        // A null quote is left out, and every keyword is checked individually.
        val fields = listOf(content) + keywords + listOfNotNull(source.quote)
        if (fields.any { SensitiveFilter.hit(it) != null }) return MemoryRejected("sensitive")
        return null
    }

    /**
     * Trims the ends and collapses each whitespace run to one space: "  hi \n there " becomes "hi
     * there".
     */
    private fun clean(content: String): String = content.trim().replace(WHITESPACE, " ")

    /**
     * Cleaning runs before distinct, so ["a  b", "a b", " "] reduces to ["a b"]; at most 8
     * survive.
     */
    private fun cleanKeywords(keywords: List<String>): List<String> = keywords
        .map { clean(it) }
        .filter { it.isNotEmpty() }
        .distinct()
        .take(MAX_KEYWORDS)

    /** commit 的前提是已可信加载：保存 + 发布一份新 list（让 UI 观察到）。调用方已持 [lock]。 */
    private fun commit(next: List<MemoryItem>) {
        // Throws IllegalStateException when unloaded; public writers check loaded first, so
        // reaching this unloaded is a caller error.
        check(loaded) { "memory not loaded" }
        // Saving before publishing means observers never see a list that was not saved; if save
        // throws, the published list stays unchanged.
        persistence.save(next)
        _items.value = next
    }

    /** 记下一次可撤销改动，返回该 Change。裁剪 UNDO_KEEP 避免内存累积。调用方已持 [lock]。 */
    private fun <C : Change> remember(make: (String) -> C): C {
        // The undo token comes from the same id generator as item ids.
        val change = make(ids())
        undos[change.undoToken] = change
        // LinkedHashMap keeps insertion order, so the first key is the oldest; a 51st entry evicts
        // it and leaves 50.
        while (undos.size > UNDO_KEEP) undos.remove(undos.keys.first())
        return change
    }

    companion object {
        private val WHITESPACE = Regex("\\s+")
        const val MAX_CONTENT = 200
        const val MAX_KEYWORDS = 8

        /** 内存 undo 栈保留最近 N 次改动（淘汰最旧）。 */
        const val UNDO_KEEP = 50
    }
}
