package com.dradedex.agent.ui

/** Loads the screen image shown for a task in a conversation. */
interface ScreenShots {
    suspend fun load(conversationId: String, id: String): ShownScreen?
}
