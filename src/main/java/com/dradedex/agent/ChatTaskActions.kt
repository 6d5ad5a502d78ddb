package com.dradedex.agent

import com.dradedex.agent.task.TaskService
import com.dradedex.agent.ui.TaskActions

/**
 * Routes the chat UI's task controls onto [TaskService]. The run-wide controls
 * carry no task key; [steer] and the `*In` variants are addressed to one
 * conversation's run.
 */
internal class ChatTaskActions(private val app: HanaApp) : TaskActions {

    /**
     * The conversation id is passed through so the new run is tied to that conversation.
     */
    override fun start(goal: String, conversationId: String) = TaskService.start(app, goal, conversationId)

    override fun steer(conversationId: String, messageId: String, text: String) {
        // Steering goes through start, with the steering text as the goal and the message id
        // appended.
        TaskService.start(app, text, conversationId, messageId)
    }

    // Delegates to the conversation's run; false when the conversation has none.
    override fun withdrawSteer(conversationId: String, messageId: String): Boolean =
        app.taskState.run(conversationId)?.withdrawSteer(messageId) ?: false

    /**
     * These controls pass no task key, unlike the `*In` variants below.
     */
    override fun cancel() = TaskService.cancel(app)
    override fun resume() = TaskService.resume(app)
    // Run-wide actions pass no task key.
    override fun takeOver() = TaskService.takeOver(app)
    override fun handBack() = TaskService.handBack(app)
    override fun finishedMyself() = TaskService.finishedMyself(app)
    override fun skip() = TaskService.skip(app)
    override fun answer(text: String) = TaskService.answer(app, text)
    /**
     * The Int key is the caller's; the String task key is added only by the `*In` variants.
     */
    override fun approve(key: Int) = TaskService.approve(app, key)
    override fun decline(key: Int) = TaskService.decline(app, key)

    // Follow one conversation's run view.
    override fun show(conversationId: String) = app.taskState.show(conversationId)

    // Run-scoped variants: the conversation's run is resolved to its task key,
    // and each action is a no-op when the conversation has no run.
    private fun runKey(conversationId: String): String? =
        app.taskState.run(conversationId)?.key

    /**
     * The key is looked up at call time, so if the conversation has no run then, the action is
     * dropped without error.
     */
    override fun cancelIn(conversationId: String) { runKey(conversationId)?.let { TaskService.cancel(app, it) } }
    override fun resumeIn(conversationId: String) { runKey(conversationId)?.let { TaskService.resume(app, it) } }
    override fun takeOverIn(conversationId: String) { runKey(conversationId)?.let { TaskService.takeOver(app, taskKey = it) } }
    override fun handBackIn(conversationId: String) { runKey(conversationId)?.let { TaskService.handBack(app, taskKey = it) } }
    override fun finishedMyselfIn(conversationId: String) { runKey(conversationId)?.let { TaskService.finishedMyself(app, taskKey = it) } }
    override fun skipIn(conversationId: String) { runKey(conversationId)?.let { TaskService.skip(app, taskKey = it) } }
    override fun answerIn(conversationId: String, text: String) { runKey(conversationId)?.let { TaskService.answer(app, text, it) } }
    override fun approveIn(conversationId: String, key: Int) { runKey(conversationId)?.let { TaskService.approve(app, key, it) } }
    override fun declineIn(conversationId: String, key: Int) { runKey(conversationId)?.let { TaskService.decline(app, key, it) } }
}
