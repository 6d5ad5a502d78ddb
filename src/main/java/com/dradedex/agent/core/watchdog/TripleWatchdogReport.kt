package com.dradedex.agent.core.watchdog

/**
 * Aggregated report from all watchdog evaluations.
 */
data class TripleWatchdogReport(
    val verdict: WatchdogVerdict,
    val healingTier: SelfHealingTier? = null,
    val navigationDriftPrompt: String? = null,
    val formValidationAlert: FormValidationAlert? = null,
    val guidance: String? = null,
)
