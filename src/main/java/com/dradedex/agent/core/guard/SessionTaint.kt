/*
 * Keeps one session's privacy taint state and its one-shot approvals, with every read and write of
 * the sets and record list taken under one lock. markTainted adds a source, stamps the time and
 * appends a bounded record. The grant methods add scope keys or tokens, and consumeAuthorization
 * or consumeToken removes them, so each grant is used at most once.
 */
package com.dradedex.agent.core.guard

/** 会话私密性污染状态：记录污染来源与记录，并管理一次性授权。 */
class SessionTaint(val sessionId: String) {
    private val lock = Any()
    private val sourceSet = mutableSetOf<TaintSource>()
    private val recordsList = mutableListOf<TaintRecord>()

    /** 最近一次污染发生的钟表时刻（毫秒）；从未污染为 `null`。 */
    var lastTaintedAtMs: Long? = null
        private set
    private val oneShotTokens = mutableSetOf<String>()
    private val oneShotActionScopes = mutableSetOf<String>()

    val isTainted: Boolean
        get() = synchronized(lock) {
            sourceSet.isNotEmpty()
        }

    val sources: Set<TaintSource>
        get() = synchronized(lock) {
            sourceSet.toSet()
        }

    val records: List<TaintRecord>
        get() = synchronized(lock) {
            recordsList.toList()
        }

    /**
     * 记录一次会话私密性污染来源。`detail` 去首尾空白后截断；与上一条完全相同的记录不重复追加。
     */
    fun markTainted(
        source: TaintSource,
        detail: String,
        packageName: String? = null,
        nowMs: Long = System.currentTimeMillis(),
    ) =
        synchronized(lock) {
            sourceSet.add(source)
            lastTaintedAtMs = nowMs
            val trimmed = detail.trim().take(MAX_DETAIL_CHARS)
            // Only the newest record is compared, so identical records separated by a different
            // one are both kept.
            val duplicate = recordsList.lastOrNull()?.let { previous ->
                previous.source == source && previous.detail == trimmed && previous.packageName == packageName
            } ?: false
            if (!duplicate) {
                // Once 64 records are held, the oldest is dropped, so the list keeps the newest
                // 64.
                if (recordsList.size >= MAX_RECORDS) recordsList.removeAt(0)
                recordsList += TaintRecord(source, trimmed, packageName, nowMs)
            }
        }

    /** 声明对指定 [actionKind]（可限定 [target]）的*一次性*授权。 */
    fun grantOnce(
        actionKind: OutboundActionKind,
        target: String? = null,
    ) {
        synchronized(lock) {
            oneShotActionScopes.add(scopeKey(actionKind, target))
        }
    }

    fun grantToken(approvalToken: String) =
        synchronized(lock) {
            // Blank tokens are never stored; consumeToken likewise returns false for null or blank
            // ones.
            if (approvalToken.isNotBlank()) oneShotTokens.add(approvalToken)
        }

    /** 尝试消费一次匹配 (actionKind, target) 的一次性授权；成功返回 true 并移除。 */
    internal fun consumeAuthorization(
        actionKind: OutboundActionKind,
        target: String?,
    ): Boolean =
        synchronized(lock) {
            val scoped = scopeKey(actionKind, target)
            if (oneShotActionScopes.remove(scoped)) return true
            // 允许*无目标*授权命中任意目标的披露。
            val broad = scopeKey(actionKind, null)
            // Falls back to the target-less grant (key such as "share|"), so one broad grant
            // covers one disclosure to any target.
            return oneShotActionScopes.remove(broad)
        }

    internal fun consumeToken(approvalToken: String?): Boolean {
        if (approvalToken.isNullOrBlank()) return false
        return synchronized(lock) { oneShotTokens.remove(approvalToken) }
    }

    private fun scopeKey(
        kind: OutboundActionKind,
        target: String?,
    ): String {
        // Trimming and lowercasing make " Bob " and "bob" share a key; null and blank targets both
        // give an empty suffix, e.g. "send_message|".
        val normalizedTarget = target?.trim()?.lowercase()
        return "${kind.wire}|${normalizedTarget.orEmpty()}"
    }

    companion object {
        private const val MAX_DETAIL_CHARS = 160
        private const val MAX_RECORDS = 64
    }
}
