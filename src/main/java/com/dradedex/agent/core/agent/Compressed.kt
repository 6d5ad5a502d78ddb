package com.dradedex.agent.core.agent

import com.dradedex.agent.core.model.Message

/**
 * 单次上下文压缩的瞬态结果。
 */
internal data class Compressed(
    /** 压缩后的本轮消息。 */
    val messages: List<Message>,
    /** 被摘要替换的旧轮数；0 = 无折叠。 */
    val foldedSteps: Int,
    /** 压缩后上下文的 token 估算，默认按 [messages] 估，可显式覆盖。 */
    val estimate: Int = TokenEstimate.of(messages),
    val rewritten: Boolean = false,
    val size: Int = 0,
    /** 触发阈值。 */
    val trigger: Int = 0
)
