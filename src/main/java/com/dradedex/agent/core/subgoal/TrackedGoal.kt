package com.dradedex.agent.core.subgoal

import kotlinx.serialization.Serializable

/**
 * 跟踪的子目标
 *
 * 记录单个子目标的状态信息。
 *
 * @property id 唯一标识符
 * @property title 目标描述文本
 * @property status 当前状态
 * @property expectApp 期望的应用包名（如 "com.tencent.mm"）
 * @property expectKeyword 期望的关键词
 */
@Serializable
data class TrackedGoal(
    val id: String,
    val title: String,
    var status: GoalStatus = GoalStatus.PENDING,
    val expectApp: String? = null,
    val expectKeyword: String? = null
)
