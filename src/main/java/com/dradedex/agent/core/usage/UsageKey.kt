package com.dradedex.agent.core.usage

/**
 * Identifies one call site's billing. Equality is all three fields — the SAME model under
 * different [providerId]s or [purpose]s is a DIFFERENT key.
 */
data class UsageKey(
    val providerId: String,
    val model: String,
    val purpose: UsagePurpose,
)
