package com.dradedex.agent.task

/**
 * Where a steer (a second message sent while the task runs) stands: [Pending] queued, [Received]
 * taken by the run and waiting to be absorbed, [Joined] absorbed into the run, [Next] kept for the
 * next task, [Cancelled] dropped with the run, [Withdrawn] taken back by the user.
 */
enum class SteerState { Pending, Received, Joined, Next, Cancelled, Withdrawn }

/** One steer of a run: its [id] (the chat message id, or a fresh one for a remote steer). */
data class SteerNote(
    val id: String,
    val text: String,
    val state: SteerState = SteerState.Pending,
    /** Sent by a remote controller (MCP), not typed in the chat. */
    val remote: Boolean = false,
)
