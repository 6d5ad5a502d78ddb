package com.dradedex.agent.core.agent

/**
 * 上下文压缩时机的**纯**状态转移：无 IO，只根据 [CompactionState] 算出下一状态与是否动作。
 *  - [sent]：压缩了 [folded] 步 → 新状态、是否 emit 进度（`folded<=0` 不 emit，只对 `folded` 或档位变化 emit）。
 *  - [overflow]：超窗 → 置 [CompactionState.aggressive]，仅当本次未重试过且 shrink 确实生效时重试。
 */
internal object CompactionPolicy {

    /** `folded<=0` 无动作，只对 `folded` 变化或 [CompactionState.aggressive] 单独翻转 emit。 */
    fun sent(s: CompactionState, folded: Int): Pair<CompactionState, Boolean> {
        // Same fold count at the same aggressive level stays silent, e.g. lastFolded 3 then folded
        // 3 gives false.
        val emit = folded > 0 && (folded != s.lastFolded || s.aggressive != s.lastAggressive)
        // Updated even when folded is 0, so a later nonzero fold emits again.
        return s.copy(lastFolded = folded, lastAggressive = s.aggressive) to emit
    }

    /** 超窗恢复：返回 `(nextState, retry)`；[retried] 为真时不再调用 [shrinks]，直接不重试。 */
    fun overflow(s: CompactionState, retried: Boolean, shrinks: () -> Boolean): Pair<CompactionState, Boolean> =
        s.copy(aggressive = true) to (!retried && shrinks())
}
