package com.dradedex.agent.core.remote

/** Why a remote task request was refused; [RemoteTaskService] throws these. */
sealed class RemoteTaskError(message: String) : Exception(message) {
    /** No task with [id] is known (never started here, or fallen out of the kept records). */
    class NoSuchTask(val id: String) : RemoteTaskError("No task with id $id")

    /** The conversation given is not one an earlier remote task returned. */
    class BadConversation(val conversation: String) : RemoteTaskError("Not a remote conversation: $conversation")

    /** The task waits on something only the user on the phone can do. */
    class NeedsPhone(val id: String) : RemoteTaskError("Task $id waits for the user on the phone")

    /** The task asks nothing now, so there is nothing to answer. */
    class QuestionClosed(val id: String) : RemoteTaskError("Task $id has no open question")

    /** Any other refusal, told in [message]. */
    class General(message: String) : RemoteTaskError(message)
}
