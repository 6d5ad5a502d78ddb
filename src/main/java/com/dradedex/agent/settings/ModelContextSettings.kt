package com.dradedex.agent.settings

import kotlinx.serialization.Serializable

/**
 * A user's context settings for one model: its window and compaction trigger in tokens (null: the
 * model's own), and how many recent messages are sent ([FULL_CONTEXT_MESSAGES_LIMIT] and below: all).
 */
@Serializable
data class ModelContextSettings(
    val windowTokens: Int? = null,
    val triggerTokens: Int? = null,
    val contextMessagesLimit: Int = FULL_CONTEXT_MESSAGES_LIMIT,
) {
    data class Limits(val window: Int, val trigger: Int?)

    /**
     * The limits that apply for a model whose own window is [modelWindow]: the window never beyond
     * the model's, and a trigger only below the window.
     */
    fun limits(modelWindow: Int): Limits {
        val window = windowTokens?.coerceAtMost(modelWindow) ?: modelWindow
        val trigger = triggerTokens?.takeIf { it < window }
        return Limits(window, trigger)
    }

    companion object {
        const val FULL_CONTEXT_MESSAGES_LIMIT = 0
    }
}
