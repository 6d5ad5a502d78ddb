package com.dradedex.agent.core.subgoal

/**
 * Manages ordered sub-goal checkpoints for forward-execution rollback.
 *
 * When the agent reaches a stable sub-goal milestone, it creates a
 * checkpoint capturing the current state. If subsequent steps lead
 * to failure or dead state, it can "rollback" to the last checkpoint
 * and skip the failed sub-goal.
 */
class SubgoalCheckpointManager {

    /**
     * Kept in save order, so the last element is always the latest; IDs are not checked for
     * duplicates.
     */
    private val checkpoints = mutableListOf<SubgoalCheckpoint>()

    /**
     * Record a new checkpoint by appending it to the list.
     */
    @Synchronized
    fun saveCheckpoint(checkpoint: SubgoalCheckpoint) {
        checkpoints.add(checkpoint)
    }

    /**
     * Get the most recent checkpoint, or null if none.
     */
    @Synchronized
    fun getLatestCheckpoint(): SubgoalCheckpoint? {
        return checkpoints.lastOrNull()
    }

    /**
     * Rollback to a specific checkpoint by ID. Removes all checkpoints
     * after the rollback target. Returns the restored checkpoint.
     */
    fun rollbackTo(checkpointId: String): SubgoalCheckpoint? {
        // Search and trim share one lock so a concurrent save cannot land between finding the
        // index and trimming.
        synchronized(this) {
            // With duplicate IDs, the earliest match wins.
            val targetIndex = checkpoints.indexOfFirst { it.checkpointId == checkpointId }
            if (targetIndex < 0) return null

            val target = checkpoints[targetIndex]
            // Remove everything after the target
            while (checkpoints.size > targetIndex + 1) {
                // With 5 checkpoints and a target at index 1, this removes indices 4, 3, 2; the
                // target stays, so repeating the rollback returns it again.
                checkpoints.removeAt(checkpoints.lastIndex)
            }
            return target
        }
    }

    /**
     * Get a copy of all checkpoints.
     */
    @Synchronized
    fun getCheckpoints(): List<SubgoalCheckpoint> = checkpoints.toList()

    /**
     * Clear all checkpoints.
     */
    @Synchronized
    fun clear() {
        checkpoints.clear()
    }
}
