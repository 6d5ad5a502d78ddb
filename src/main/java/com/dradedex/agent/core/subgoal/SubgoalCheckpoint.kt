package com.dradedex.agent.core.subgoal

import kotlinx.serialization.Serializable

/**
 * A snapshot of forward-execution state at a key milestone, allowing
 * the agent to "rollback" to a known-good position if subsequent steps fail.
 *
 * It captures the lightweight signatures needed to restore the
 * agent's decision context: current registers, the conversation history
 * size, and the screen hash at checkpoint time.
 */
@Serializable
data class SubgoalCheckpoint(
    /** Unique identifier for this checkpoint */
    val checkpointId: String,

    /** Human-readable subgoal name (e.g. "Open Settings app") */
    val subgoalName: String,

    /** Last-known package when this checkpoint was created */
    val packageName: String,

    /** Last-known activity when checkpoint created */
    val activityName: String? = null,

    /** Hash of the primary UI layout at checkpoint time */
    val uiSnapshotHash: Long,

    /** Register key-value store at checkpoint time */
    val registers: Map<String, String> = emptyMap(),

    /** Timestamp of checkpoint creation */
    val timestamp: Long = System.currentTimeMillis(),

    /** Number of messages in the conversation history at checkpoint time */
    val historyMessageCount: Int = 0
) {
    /** Extra safety: store a copy of the registers map */
    init {
        // Replace the registers map with a copy via reflection on the data class field
        try {
            // Looks up the backing field of the constructor property; if the lookup or the write
            // fails, the catch below leaves the caller's map in place.
            val field = this::class.java.getDeclaredField("registers")
            field.isAccessible = true
            // toMap builds a new map, so later changes to a mutable map the caller passed in do
            // not change this checkpoint.
            field.set(this, registers.toMap())
        } catch (_: Throwable) {
            // If we can't set it, the constructor param is still used
        }
    }
}
