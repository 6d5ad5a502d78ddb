package com.dradedex.agent.core.watchdog

/**
 * Verdict types from all watchdogs.
 */
enum class WatchdogVerdict {
    /**
     * Each TripleWatchdogReport holds exactly one of these as its verdict.
     */
    HEALTHY,                    // All systems nominal
    STAGNATION,                 // Screen unchanged after allowed retries
    OSCILLATION,                // X→Y→X→Y loop
    NAVIGATION_DRIFT,           // Agent didn't reach its objective
    FORM_VALIDATION_ERROR,      // Form validation failure
}
