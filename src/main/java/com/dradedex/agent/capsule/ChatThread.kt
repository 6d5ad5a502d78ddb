package com.dradedex.agent.capsule

/** The chat card's thread: its items oldest first, whether earlier turns can be loaded, and the conversation title. */
data class ChatThread(
    val items: List<ThreadItem>,
    val more: Boolean = false,
    val title: String? = null,
)
