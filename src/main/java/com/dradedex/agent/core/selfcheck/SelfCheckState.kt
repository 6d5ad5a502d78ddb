package com.dradedex.agent.core.selfcheck

/**
 * The self-check screen's state.
 *
 * [results] is always in [SelfCheck] declaration order, so [of] can look a check up by its ordinal.
 */
data class SelfCheckState(
  val phase: Phase = Phase.Idle,
  val results: List<CheckResult> = SelfCheck.entries.map { CheckResult(it) },
  val facts: DeviceFacts? = null,
  /** Time since the run started. */
  val elapsedMs: Long = 0,
) {
  enum class Phase { Idle, Running, Done, Cancelled }

  // Relies on results holding one entry per check in declaration order; a shorter list would throw
  // here.
  fun of(check: SelfCheck): CheckResult = results[check.ordinal]

  // Idle and Running count as not ended; only Done and Cancelled do.
  val ended: Boolean get() = phase == Phase.Done || phase == Phase.Cancelled
}
