package com.dradedex.agent.core.action

import com.dradedex.agent.core.gate.Irreversible
import com.dradedex.agent.core.guard.GuardVerdict
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.uistate.ScreenSnapshot
import kotlinx.serialization.json.JsonObject

/**
 * Every outcome carries the before-verdicts, so callers can collect them without checking which
 * branch was taken.
 */
sealed interface ActionOutcome {
    /** The guard's verdicts before running, present whichever branch was taken. */
    val before: List<GuardVerdict>

    /** The action was refused and did not run; [content] is the refusal payload. */
    data class Refused(
        val code: String,
        val content: JsonObject,
        override val before: List<GuardVerdict>,
        val hit: Irreversible? = null,
    ) : ActionOutcome

    /** The action was cancelled before it ran. */
    data class Cancelled(override val before: List<GuardVerdict>) : ActionOutcome

    /**
     * The action ran; exec is what the caller gets back, and after holds the verdicts taken once
     * it finished.
     */
    data class Ran(
        val exec: ToolExecution,
        override val before: List<GuardVerdict>,
        val after: List<GuardVerdict>,
        val content: JsonObject,
        val durationMs: Long,
        val shotId: Int? = null,
        /** Picture bytes, if one was taken. */
        val picture: ByteArray? = null,
        /** The screen snapshot, if one was captured. */
        val seen: ScreenSnapshot? = null,
    ) : ActionOutcome {
        /**
         * Before-verdicts come first, then after; a new list is built on each read.
         */
        val verdicts: List<GuardVerdict>
            get() = before + after
    }
}
