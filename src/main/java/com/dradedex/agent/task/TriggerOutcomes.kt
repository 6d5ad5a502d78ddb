package com.dradedex.agent.task

/**
 * Records a trigger's outcome: delivered, failed, or interrupted.
 */
interface TriggerOutcomes {
    fun delivered(key: String)
    fun actionFailed(key: String, reason: String)
    /**
     * reason is the text recorded with a failed or interrupted outcome.
     */
    fun interrupted(key: String, reason: String)
}
