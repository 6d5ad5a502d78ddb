/*
 * Defines the reflex decision contract: each suspend method turns task text, an installed-app list
 * or on-screen EdgeCandidate entries into a nullable result, which is a candidate ref string, an
 * IntentGate.Intent or a ResolvedAppAction. ResolvedAppAction derives isPureOpen from searchQuery,
 * so a null or blank query counts as a plain open unless the caller passes the flag. Default
 * confidence thresholds are 0.85, except 0.88 for replay matching, and NONE supplies an unready
 * implementation.
 */
package com.dradedex.agent.core.edge

import com.dradedex.agent.core.agent.IntentGate

/**
 * Reflex 层能力的接口抽象。
 *
 * 能力：
 *   - IntentGate 分类（classifyIntent）
 *   - fast_app 路径匹配（resolveAppFastAction）
 *   - Replay 候选选择（matchReplayCandidate）
 *   - Obstacle 关闭按钮（pickObstacleDismissRef）
 */
interface EdgeDecisionPort {

    /**
     * NONE reports false here, and the interface does not tie the suspend methods to this flag.
     */
    val isReady: Boolean

    /** 候选元素结构化引用（所有 reflex 选择类能力的入参）。 */
    data class EdgeCandidate(
        val ref: String,
        val role: String,
        val label: String,
        val bounds: IntArray? = null,
    )

    /** IntentGate 的 reflex 实现，返回 consumer 端的 IntentGate.Intent 枚举。 */
    suspend fun classifyIntent(
        task: String,
        recentContextSummary: String = "",
        confidenceThreshold: Float = 0.85f,
    ): IntentGate.Intent?

    /** fast_app 的解析结果；未给出搜索词时默认视为纯打开。 */
    data class ResolvedAppAction(
        val packageName: String,
        val appLabel: String,
        val searchQuery: String? = null,
        val isPureOpen: Boolean = searchQuery.isNullOrBlank(),
    )

    /** 从已安装 app 列表中解析 fast_app action。 */
    suspend fun resolveAppFastAction(
        task: String,
        installedApps: List<Pair<String, String>>,
    ): ResolvedAppAction?

    /** Replay 的 reflex 候选选择。 */
    suspend fun matchReplayCandidate(
        stepGoal: String,
        recordedLabel: String,
        candidates: List<EdgeCandidate>,
        confidenceThreshold: Float = 0.88f,
    ): String?

    /** Obstacle 关闭按钮的 reflex 选择。 */
    suspend fun pickObstacleDismissRef(
        userGoal: String,
        dialogClues: String,
        candidates: List<EdgeCandidate>,
        confidenceThreshold: Float = 0.85f,
    ): String?

    companion object {
        /** 占位 no-op 实现：未就绪，所有方法返回 null。 */
        val NONE: EdgeDecisionPort = object : EdgeDecisionPort {
            // False marks this object as unavailable, yet every method below can still be called
            // and returns null.
            override val isReady: Boolean = false
            // Returns null for any task, context or threshold.
            override suspend fun classifyIntent(
                task: String,
                recentContextSummary: String,
                confidenceThreshold: Float,
            ): IntentGate.Intent? = null
            // Returns null whatever installedApps holds, an empty list included.
            override suspend fun resolveAppFastAction(
                task: String,
                installedApps: List<Pair<String, String>>,
            ): ResolvedAppAction? = null
            // Returns null even if a candidate's label equals recordedLabel.
            override suspend fun matchReplayCandidate(
                stepGoal: String, recordedLabel: String,
                candidates: List<EdgeCandidate>, confidenceThreshold: Float,
            ): String? = null
            // Returns null for any dialog, so no dismiss ref is picked.
            override suspend fun pickObstacleDismissRef(
                userGoal: String, dialogClues: String,
                candidates: List<EdgeCandidate>, confidenceThreshold: Float,
            ): String? = null
        }
    }
}
