package com.dradedex.agent.task

import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.record.RunSink
import com.dradedex.agent.core.model.Usage
import com.dradedex.agent.record.RunHandle

/** Where a task's loop writes: the run's record, and the activities the chat shows under the message. */
internal class TaskRunSink(private val run: TaskRun, private val record: RunHandle) : RunSink {
    override fun event(e: RunEvent) {
        record.event(e)
        run.trace?.event(e)
        if (e is RunEvent.Activity) run.addActivity(e)
        // Each reply is one settled model call; its tokens, when the provider gave them, add up.
        if (e is RunEvent.ModelReply) {
            run.runUsage.record(e.inputTokens?.let { Usage(it, e.outputTokens ?: 0, e.cachedTokens ?: 0) })
        }
    }

    override fun media(mediaId: Int, png: ByteArray) = record.media(mediaId, png)
}
