package com.dradedex.agent.chat

/** The conversation on the message surface: a fresh one not saved yet, or a saved one by id. */
sealed interface CurrentChat {
    /** A new chat with no conversation id yet. */
    data object Fresh : CurrentChat

    /** The saved conversation [id]. */
    data class Open(val id: String) : CurrentChat
}
