package com.dradedex.agent.core.remote

import com.dradedex.agent.core.agent.TaskState

/**
 * A task handed to the phone by a remote caller: its [goal], the [conversation] it belongs to,
 * when it was made, and its run's [state] (null while the run has not shown up yet).
 */
data class RemoteTask(
    val id: String,
    val conversation: String,
    val goal: String,
    val createdAtMs: Long,
    val state: TaskState?,
    val steers: List<RemoteSteer> = emptyList(),
)
