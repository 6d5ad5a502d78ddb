/*
 * Keeps UI experience entries in memory, bucketed per app and page signature. recordSuccess
 * creates a bucket on demand and merges repeats. lookup prefers an exact keyword match over a
 * keyword contained in the intent. invalidate drops a whole bucket. Each bucket list is locked
 * while it is read or changed.
 */
package com.dradedex.agent.core.experience

import java.util.concurrent.ConcurrentHashMap

/** UI 经验图的内存实现：按 (App, 页面签名) 分桶，意图关键词精确命中优先，其次包含匹配。 */
class InMemoryUiExperienceGraph : UiExperienceGraph {
    private val entries = ConcurrentHashMap<String, MutableList<UiExperienceEntry>>()

    private fun key(appId: String, pageSignature: String) = "$appId:$pageSignature"

    override suspend fun lookup(appId: String, pageSignature: String, intent: String): UiExperienceEntry? {
        if (intent.isBlank()) return null
        val intentTrim = intent.trim()
        val list = entries[key(appId, pageSignature)] ?: return null
        synchronized(list) {
            // 先试精确命中
            list.filter { it.intentKeyword.equals(intentTrim, ignoreCase = true) }
                .maxByOrNull { it.successCount }
                ?.let { return it }
            // 包含匹配回退：在关键字是当前意图子串的条目中取成功次数最多的那条
            // 守护：若当前意图含否定词（放弃/取消/不要/不用/别/不/退/拒绝），
            // 候选关键字也必须含同样的否定词才允许命中，避免语义相反的条目被误配。
            val intentNegs = listOf("放弃", "取消", "不要", "不用", "别", "不", "退", "拒绝")
                .filter { it in intentTrim }
            // Example: intent "不要保存" yields negations 不要 and 不, so keyword "保存" is rejected while
            // "不要保存" passes; on equal successCount, maxByOrNull keeps the first entry.
            return list
                .filter { e ->
                    val k = e.intentKeyword.trim()
                    k.isNotEmpty() &&
                        intentTrim.contains(k, ignoreCase = true) &&
                        intentNegs.all { it in k }
                }
                .maxByOrNull { it.successCount }
        }
    }

    override suspend fun recordSuccess(entry: UiExperienceEntry) {
        val k = key(entry.appId, entry.pageSignature)
        val list = entries.computeIfAbsent(k) { mutableListOf() }
        synchronized(list) {
            val idx = list.indexOfFirst {
                it.intentKeyword.equals(entry.intentKeyword, ignoreCase = true) &&
                    it.macroActions == entry.macroActions
            }
            if (idx >= 0) {
                val old = list[idx]
                // A repeat with the same keyword (ignoring case) and equal macroActions is
                // replaced by a copy with count plus one and a new timestamp, so the incoming
                // entry's other fields are discarded.
                list[idx] = old.copy(successCount = old.successCount + 1, lastVerifiedTimestamp = System.currentTimeMillis())
            } else {
                list.add(entry)
            }
        }
    }

    override suspend fun invalidate(appId: String, pageSignature: String) {
        entries.remove(key(appId, pageSignature))
    }

    fun size(): Int = entries.values.sumOf { it.size }
    fun clear() = entries.clear()
}
