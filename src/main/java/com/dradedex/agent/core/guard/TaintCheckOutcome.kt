package com.dradedex.agent.core.guard

/**
 * taint 检查的统一返回类型。
 *
 * - `Allowed` — 放行。
 * - `Blocked(block)` — 命中 taint 规则；上层可把 `block` 的
 *   `approvalToken` + `toUserPrompt()` 展示给用户做二次明确授权确认。
 */
sealed interface TaintCheckOutcome {
    /**
     * Allowed is a stateless singleton, and Blocked carries the block needed for the approval
     * prompt.
     */
    data object Allowed : TaintCheckOutcome
    data class Blocked(val block: TaintBlockResult) : TaintCheckOutcome
}
