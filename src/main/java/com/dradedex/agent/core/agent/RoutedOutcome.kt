/*
 * Holds one model reply together with the chat model used and its askedAtMs value.
 */
package com.dradedex.agent.core.agent

import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.model.ModelReply

internal data class RoutedOutcome(val reply: ModelReply, val used: ChatModel, val askedAtMs: Long)
