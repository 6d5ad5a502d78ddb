package com.dradedex.agent.core.agent

/**
 * 模型使用场景（多模型编排的核心抽象）。
 *
 * 每个场景声明"它需要什么能力"，而非"它用哪个模型"。
 * [ModelRouter.pickForScene] 根据场景 + 当前槽位可用性动态绑定。
 */
enum class ModelScene {
    /** 多轮推理、规划、工具调用。 */
    Chat,

    /** 图像+文本 Agent 步。 */
    VisionAction,

    /** 记忆摘要等长文本后台任务。不需要工具调用。 */
    MemorySummary,

    /** 即时反应。需要工具调用能力。 */
    EdgeReflex,
}
