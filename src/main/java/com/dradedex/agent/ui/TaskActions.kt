package com.dradedex.agent.ui

/**
 * The task controls the chat screen drives. The plain ones act on the followed run; the `*In`
 * ones on the run of one conversation.
 */
interface TaskActions {
    fun start(goal: String, conversationId: String)
    fun steer(conversationId: String, messageId: String, text: String)
    fun withdrawSteer(conversationId: String, messageId: String): Boolean
    fun cancel()
    fun resume()
    fun takeOver()
    fun handBack()
    fun finishedMyself()
    fun skip()
    fun answer(text: String)
    fun approve(key: Int)
    fun decline(key: Int)
    fun show(conversationId: String)
    fun cancelIn(conversationId: String)
    fun resumeIn(conversationId: String)
    fun takeOverIn(conversationId: String)
    fun handBackIn(conversationId: String)
    fun finishedMyselfIn(conversationId: String)
    fun skipIn(conversationId: String)
    fun answerIn(conversationId: String, text: String)
    fun approveIn(conversationId: String, key: Int)
    fun declineIn(conversationId: String, key: Int)
}
