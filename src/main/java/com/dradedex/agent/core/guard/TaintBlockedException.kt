package com.dradedex.agent.core.guard

/**
 * 外发动作被 taint 规则阻断时抛出，消息为阻断摘要。
 * 携带完整 `TaintBlockResult`。
 */
class TaintBlockedException(
    val block: TaintBlockResult
) : SecurityException(block.reason)
