package com.dradedex.agent.core.remote

/** An instruction sent into a running remote task: its message [id] and what became of it ([state]). */
data class RemoteSteer(
    val id: String,
    val state: String,
)
