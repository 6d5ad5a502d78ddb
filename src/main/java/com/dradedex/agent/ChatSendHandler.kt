package com.dradedex.agent

import com.dradedex.agent.cap.sandbox.ImportResult
import com.dradedex.agent.task.TaskService
import com.dradedex.agent.ui.ChatSender
import com.dradedex.agent.ui.PendingAttachment

/**
 * The chat's send path: a goal starts a task run in its conversation; picked files are described
 * for the composer, then imported into the conversation's workspace when sent.
 */
internal class ChatSendHandler(private val app: HanaApp) : ChatSender {
    private val describer = AttachmentDescriber(app)
    private val importer = ChatAttachmentImporter(app)

    override fun start(conversationId: String, goal: String) = TaskService.start(app, goal, conversationId)

    override suspend fun describe(uris: List<String>): List<PendingAttachment> = describer(uris)

    override suspend fun import(conversationId: String, uris: List<String>): ImportResult = importer(conversationId, uris)
}

/** The name HanaApp hands the chat its send path by. */
internal typealias chatSendHandler = ChatSendHandler

/** The composer's stop: cancels the conversation's run, when it has one. */
internal fun chatStopHandler(app: HanaApp): (String) -> Unit = { conversationId ->
    app.taskState.run(conversationId)?.let { TaskService.cancel(app, it.key) }
}
