package com.dradedex.agent.core.agent

import com.dradedex.agent.core.guard.GuardVerdict
import com.dradedex.agent.core.guard.OperationGuards

/**
 * Mutable anti-loop aggregate. Delegates the policy decision to [StuckAdvice.next] and only stores
 * the resulting [StuckState].
 */
internal class StuckTracker(private val guards: OperationGuards) {
    private var stuck = StuckState()
    /**
     * The first call compares against the version seen at construction, not zero.
     */
    private var lastProgressVersion = guards.progressVersion

    fun advice(verdicts: List<GuardVerdict>, typed: String?, placeName: String?): String? {
        val version = guards.progressVersion
        val (next, advice) = StuckAdvice.next(
            stuck,
            StuckInput(verdicts, typed, placeName, progressed = version != lastProgressVersion),
        )
        // Updated every call, so one version change resets the state only once.
        lastProgressVersion = version
        stuck = next
        return advice
    }
}
