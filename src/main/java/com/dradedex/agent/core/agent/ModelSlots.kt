package com.dradedex.agent.core.agent

import com.dradedex.agent.core.model.ChatModel

/**
 * 模型槽位。
 */
data class ModelSlots(
    /** 强推理（规划/判断）。 */
    val chat: ChatModel,
    /** 图像+文本 Agent 步；默认回落 chat。 */
    val visionAction: ChatModel = chat,
    /** 记忆摘要槽位（可空）。 */
    val memorySummary: ChatModel? = null,
    /** 轻量反应槽位（可空）。 */
    val edgeReflex: ChatModel? = null,
)
