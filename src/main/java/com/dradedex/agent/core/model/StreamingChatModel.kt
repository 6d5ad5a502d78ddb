package com.dradedex.agent.core.model

/**
 * Optional capability for [ChatModel]s whose endpoint supports streaming.
 * Text chunks are passed to [onText] as they arrive.
 */
interface StreamingChatModel : ChatModel {
    /**
     * Chunks reach onText during the call; the complete result is the returned ModelReply.
     */
    suspend fun completeStreaming(
        system: String?,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply
}
