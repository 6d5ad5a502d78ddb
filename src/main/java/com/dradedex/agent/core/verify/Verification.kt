package com.dradedex.agent.core.verify

/**
 * Result of a verification: the [verdict], the per-criterion [checks] and a human-readable [reason].
 */
data class Verification(
    val verdict: Verdict,
    val checks: List<CriterionCheck>,
    /** Human-readable summary. */
    val reason: String,
    /** Optional quotes supporting the verdict. */
    val groundedBy: String? = null,
    /** Items that could not be found; empty by default. */
    val notFound: List<String> = emptyList(),
) {
    /**
     * Criteria not met, derived from [checks]. When no check is `unmet`, a [Verdict.Fail] falls back
     * to [reason]; any other verdict yields an empty list.
     */
    val unmet: List<String>
        get() = checks.filter { it.status == "unmet" }.map { it.criterion }
            .ifEmpty { if (verdict == Verdict.Fail) listOf(reason) else emptyList() }
}
