package com.dradedex.agent.core.agent

import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Role
import com.dradedex.agent.core.model.Usage

/**
 * Estimates a conversation's input size from the provider's reported usage, anchored at the most
 * recent completion. Each anchor pairs the provider snapshot with the overhead the request
 * carried at that step.
 */
object UsageMeter {

    data class Anchor(val usage: Usage, val overhead: Int)

    fun of(
        messages: List<Message>,
        overhead: Int,
        scale: Double,
        anchorOf: (Message) -> Anchor? = { null },
    ): Int {
        // Only the latest assistant message with an anchor counts; earlier anchors are superseded.
        val anchorIndex = (messages.indices).lastOrNull { index ->
            messages[index].role == Role.Assistant && anchorOf(messages[index]) != null
        }
        if (anchorIndex == null) return estimate(TokenEstimate.of(messages) + overhead, scale)
        // anchorOf is called again and must give the same non-null anchor the search found.
        val anchor = checkNotNull(anchorOf(messages[anchorIndex]))
        // Only messages after the anchor are estimated, plus the overhead change since then, which
        // may be negative.
        val interval = TokenEstimate.of(messages.subList(anchorIndex + 1, messages.size)) +
            (overhead - anchor.overhead)
        return anchor.usage.inputTokens + resent(anchor.usage) + estimate(interval, scale)
    }

    /** The visible output of the anchored completion, which comes back as input next time. */
    fun resent(u: Usage): Int = (u.outputTokens - u.reasoningTokens).coerceAtLeast(0)

    /**
     * Rounds up: 10 tokens at scale 1.25 give 13.
     */
    fun estimate(tokens: Int, scale: Double): Int = Math.ceil(tokens * scale).toInt()
}
