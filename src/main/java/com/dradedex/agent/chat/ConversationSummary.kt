package com.dradedex.agent.chat

/** One row of [ConversationStore.list]: the title shown, when it last changed, its pin and page. */
data class ConversationSummary(
    val id: String,
    val title: String,
    val lastModified: Long,
    val pinnedAt: Long? = null,
    val pageOrigin: PageOrigin? = null,
) {
    /** When the conversation last changed, as the drawer shows it. */
    val updatedAt: Long get() = lastModified

    /** The page the conversation is bound to, if any. */
    val page: PageOrigin? get() = pageOrigin
}

/** The web page a conversation was started from. */
data class PageOrigin(val url: String, val host: String, val title: String)

/** A file a turn brought in: its [name], [size] in bytes, where it was saved and its uri. */
data class SharedFile(val name: String, val size: Long, val savedAs: String, val uri: String)
