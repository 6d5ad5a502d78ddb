package com.dradedex.agent.core.watchdog

/**
 * Aggregated report from all watchdog evaluations.
 */
data class TripleWatchdogReport(
    val verdict: WatchdogVerdict,
    val recommendedTier: SelfHealingTier? = null,
    val navigationDriftPrompt: String? = null,
    val formValidationAlert: FormValidationAlert? = null,
    val prompt: String? = null,
)
