/*
 * Gives the capsule card its button and label text as getter-only properties; nothing is stored,
 * so each read returns whatever [tr] yields at that moment.
 */
package com.dradedex.agent.capsule

import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr

/**
 * The card's copy — every string for the capsule card surface is read through [tr] on each access.
 */
object CardCopy {
    val STOP: String get() = tr(R.string.chat_stop)
    val TAKE_OVER: String get() = tr(R.string.action_take_over)
    /**
     * Resume reuses the chat's continue string, so it always reads the same as the chat's continue
     * label.
     */
    val RESUME: String get() = tr(R.string.chat_continue)
    val APPROVE_ONCE_ONLY: String get() = tr(R.string.card_approve_once)
    val DECLINE: String get() = tr(R.string.action_decline)
    val SEE_PROCESS: String get() = tr(R.string.card_see_process)

    val BACK_TO_HANA: String get() = tr(R.string.card_back_to_hana)
    val SEND: String get() = tr(R.string.chat_send)
    val NEW_CHAT: String get() = tr(R.string.chat_new)
    val CONTINUE_LAST: String get() = tr(R.string.card_continue_last)

    val COLLAPSE: String get() = tr(R.string.collapse)

    val SCREEN: String get() = tr(R.string.card_screen)
    val SCREEN_LABEL: String get() = tr(R.string.card_screen_label)

    /**
     * Zoomed names the on state; the hint pairs with it for the off state.
     */
    val ZOOMED: String get() = tr(R.string.card_zoomed)
    val ZOOM_HINT: String get() = tr(R.string.card_zoom_hint)
}
