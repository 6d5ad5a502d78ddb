package com.dradedex.agent.core.agent

import com.dradedex.agent.core.guard.GuardVerdict
import com.dradedex.agent.core.guard.OperationGuards
import com.dradedex.agent.core.guard.Severity
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.placeOf
import com.dradedex.agent.core.watchdog.StateEntropyWatchdog
import com.dradedex.agent.core.watchdog.StructuralFrameFingerprint
import com.dradedex.agent.core.watchdog.WatchdogVerdict
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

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
    private val watchdog = StateEntropyWatchdog()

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

    /**
     * Feeds the [StateEntropyWatchdog] this call and the screen it showed; a run that goes nowhere
     * comes back as a warning with a stuck code of [StuckAdvice], carrying the watchdog's note.
     */
    fun watch(tool: String, verb: Verb?, exec: ToolExecution): List<GuardVerdict> {
        watchdog.recordAction(tool, verb)
        if ((exec.screenElements ?: exec.content["elements"]) != null) {
            watchdog.recordFrame(StructuralFrameFingerprint.from(placeOf(exec.content)?.name, exec.content))
        }
        val report = watchdog.evaluateTripleLoop()
        val code = WATCH_CODES[report.verdict] ?: return emptyList()
        return listOf(GuardVerdict(code, Severity.Warn, JsonObject(mapOf("note" to JsonPrimitive(report.prompt)))))
    }

    private companion object {
        /** The stuck code each watchdog verdict reads as. */
        val WATCH_CODES = mapOf(
            WatchdogVerdict.STAGNATION to "same_state",
            WatchdogVerdict.OSCILLATION to "state_cycle",
            WatchdogVerdict.NAVIGATION_DRIFT to "no_new_state",
        )
    }
}
