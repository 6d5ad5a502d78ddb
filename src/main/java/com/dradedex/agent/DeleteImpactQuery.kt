package com.dradedex.agent

import com.dradedex.agent.chat.ConversationDeleter
import com.dradedex.agent.chat.DeleteImpact

/** What deleting a conversation would affect. */
internal class DeleteImpactQuery(private val deleter: ConversationDeleter) : (String) -> DeleteImpact {
    /**
     * Not suspending, so the lookup runs on the caller's thread.
     */
    override fun invoke(id: String): DeleteImpact = deleter.impact(id)
}

/** The name HanaApp hands the chat its delete-impact query by (the view model's `rename` slot). */
internal typealias chatRenameRef = DeleteImpactQuery
