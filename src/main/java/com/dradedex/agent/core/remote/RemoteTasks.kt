package com.dradedex.agent.core.remote

/** The phone's side of remote tasks: starts runs and reports on them. */
interface RemoteTasks {
    fun start(goal: String, conversation: String?): StartOutcome

    fun get(id: String): RemoteTask?

    /** The newest [limit] tasks, newest first. */
    fun list(limit: Int): List<RemoteTask>

    /** Passes [text] to the question the task is waiting on; false when none is open. */
    fun answer(id: String, text: String): Boolean

    /** Stops the task; false when it is unknown or already ended. */
    fun cancel(id: String): Boolean

    /** Queues [text] on the running task; the message id, or null when the task cannot take it. */
    fun steer(id: String, text: String): String?
}
