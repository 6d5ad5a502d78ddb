package com.dradedex.agent.core.agent

/**
 * What ModelRouter needs to decide this step's model.
 */
data class StepContext(
    val step: Int,
    val lastOk: Boolean,
    val lastHadGuard: Boolean,
    val lastChanged: Boolean?,
    val lastWasRecovery: Boolean,
    val sameAppAsLast: Boolean,
    /**
     * Whether this step carries a screenshot the model can look at.
     */
    val hasImages: Boolean = false,
    /**
     * What this step is for; [ModelScene.VisionAction] unless given.
     */
    val scene: ModelScene = ModelScene.VisionAction,
)
