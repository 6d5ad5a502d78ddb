package com.dradedex.agent.ui

import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr

/**
 * Localized text for the new-chat and continue-last cards, looked up through tr() on each access.
 */
private object CardCopyText {
    /**
     * Private object, so only this file can read these strings.
     */
    val NEW_CHAT: String
        get() = tr(R.string.chat_new)

    val CONTINUE_LAST: String
        get() = tr(R.string.card_continue_last)
}
