package com.dradedex.agent.core.run

import kotlinx.serialization.Serializable

/** A run's lifecycle as the run store keeps it. */
@Serializable
enum class RunPhase { Running, Interrupted, Ended }

/**
 * A run's durable row: enough to settle it after the process dies. [reply] and [deliveryId] are
 * set once the run has a result to deliver; [channelPeer] says where it goes (the phone owner
 * when null); [triggerWindowKey] ties it to the schedule trigger that started it.
 */
@Serializable
data class StoredRun(
    val id: RunId,
    val threadId: String,
    val task: String,
    val phase: RunPhase = RunPhase.Running,
    val controlSurfaceActive: Boolean = false,
    val reply: String? = null,
    val deliveryId: String? = null,
    val channelPeer: ChannelPeer? = null,
    val triggerWindowKey: String? = null,
    val runSucceeded: Boolean? = null,
    val updatedAtMs: Long = 0,
) {
    val goal: String get() = task
}
