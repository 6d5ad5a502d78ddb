package com.dradedex.agent

import com.dradedex.agent.chat.ConversationDeleter

/** Deletes a conversation through [ConversationDeleter]. */
internal class ConversationDeleteCall(private val deleter: ConversationDeleter) : suspend (String) -> Unit {
    /**
     * Suspending, unlike DeleteImpactQuery, so it must be called from a coroutine.
     */
    override suspend fun invoke(id: String) = deleter.delete(id)
}

/** The name HanaApp hands the chat its delete call by. */
internal typealias chatDeleteRef = ConversationDeleteCall
