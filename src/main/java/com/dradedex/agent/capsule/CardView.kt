package com.dradedex.agent.capsule

import com.dradedex.agent.cap.web.KeptPage

/** What the expanded card shows. */
sealed interface CardView {
    /** One run that needs attention, with what it shows. */
    data class Detail(val run: CardRun, val content: CardContent) : CardView

    /**
     * A chat: the conversation [target] (null for a new one), its [title], whether the user chose a
     * [fresh] chat or the open one was [resumed], and the run working in it, if any.
     */
    data class Chat(
        val target: String?,
        val title: String? = null,
        val fresh: Boolean = false,
        val resumed: Boolean = false,
        val run: CardRun? = null,
    ) : CardView {
        val conversationId: String? get() = target
    }

    /** A web page kept open for the user. */
    data class Kept(val page: KeptPage) : CardView
}
