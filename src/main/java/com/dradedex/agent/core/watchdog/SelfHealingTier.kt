package com.dradedex.agent.core.watchdog

/**
 * Self-healing steps for escaping obstacles.
 */
enum class SelfHealingTier {
    /**
     * Declared in tier order, so ordinal 0 is tier 1.
     */
    TIER_1_DISMISS_OBSTACLE,
    TIER_2_SAFETY_BACK,
    TIER_3_RESTART_APP
}
