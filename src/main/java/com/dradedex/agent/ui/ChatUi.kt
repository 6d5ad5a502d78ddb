package com.dradedex.agent.ui

import com.dradedex.agent.cap.sandbox.ImportResult
import com.dradedex.agent.core.agent.QuoteMessage
import com.dradedex.agent.settings.Problem
import com.dradedex.agent.takeover.Takeover

/** What the composer offers: a goal to send, or the running turn to stop. */
enum class ComposerMode { Idle, Running }

/** A message the next send quotes: whose words and the words. */
data class ChatQuote(val from: QuoteMessage.From, val text: String)

/**
 * The chat screen's state: the open conversation ([conversationId], null for a fresh chat) with its
 * [exchanges], what blocks a start ([blocked]), the run's hold on the phone and its takeover stage,
 * the composer with its staged attachments and quote, and the agent's picture-in-picture.
 */
data class ChatUi(
    val conversationId: String? = null,
    val exchanges: List<Exchange> = emptyList(),
    val blocked: List<Problem>? = null,
    val operatingPhone: Boolean = false,
    val takeoverStage: Takeover.Stage = Takeover.Stage.None,
    val composer: ComposerMode = ComposerMode.Idle,
    val attachEnabled: Boolean = false,
    val attachments: List<PendingAttachment> = emptyList(),
    val importing: Boolean = false,
    val rejectedAttachments: List<ImportResult.Rejected> = emptyList(),
    val overLimit: Boolean = false,
    val quote: ChatQuote? = null,
    val pip: PipUi = PipUi(),
)
