package com.dradedex.agent.core.agent

import com.dradedex.agent.core.record.RunEvent

/** How a run ended. */
enum class RunOutcome(
    val wire: String,
) {
    /** The user's ask is satisfied. */
    Done("done"),

    /** Some of it happened. */
    Partial("partial"),

    /** It cannot be done as asked. */
    NotPossible("not_possible"),

    /** The recorded verdict could not be read. */
    Unknown("unknown"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match on the wire word. A null input or an unmatched word returns
         * null, which recorded turns into Unknown.
         */
        fun ofWire(s: String?): RunOutcome? = entries.firstOrNull { it.wire == s }

        /**
         * The outcome verdict of a recorded run, read from its last judged event. Null when no
         * judgment was recorded; [Unknown] when one was recorded but its wire word did not parse.
         */
        fun recorded(events: List<RunEvent>): RunOutcome? =
            events
                .filterIsInstance<RunEvent.OutcomeJudged>()
                .lastOrNull()
                ?.let { ofWire(it.outcome) ?: Unknown }
    }
}
