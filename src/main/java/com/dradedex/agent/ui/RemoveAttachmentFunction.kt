package com.dradedex.agent.ui

/** Drops a staged attachment by its id. */
internal class RemoveAttachmentFunction(private val receiver: ChatViewModel) : (String) -> Unit {
    /**
     * Passes the id through unchanged; removeAttachment alone decides what an unknown id does.
     */
    override fun invoke(attachmentId: String) = receiver.removeAttachment(attachmentId)
}
