/*
 * Carries one step's verdicts, typed text and place into StuckAdvice.next.
 */
package com.dradedex.agent.core.agent

import com.dradedex.agent.core.guard.GuardVerdict

internal data class StuckInput(
    val verdicts: List<GuardVerdict>,
    val typed: String?,
    val place: String?,
    val progressed: Boolean = false,
)
