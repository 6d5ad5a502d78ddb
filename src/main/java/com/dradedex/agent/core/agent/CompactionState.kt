package com.dradedex.agent.core.agent

/**
 * 上下文自适应压缩的**跨轮状态**。
 *  - **[aggressive]**：超窗后置位，表示确实积压过、需收紧压缩。
 *  - **[lastFolded]**：上次压缩折叠的旧轮数，只对 `folded` 变化 emit 进度。
 */
internal data class CompactionState(
    val aggressive: Boolean = false,
    val lastFolded: Int = 0,
    /** 上次压缩时的 [aggressive] 快照，用于发现档位**单独**翻转。 */
    val lastAggressive: Boolean = false
)
