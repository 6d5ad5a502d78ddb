package com.dradedex.agent.core.shell

/** The standing report of helper restores. */
data class HelperRestoreReport(
    val lastRestoredAtMs: Long,
    val recent: Int,
    val gaveUpAtMs: Long,
) {
    /** True when no restore happened and none was given up on. */
    val empty: Boolean get() = lastRestoredAtMs == 0L && gaveUpAtMs == 0L
}
