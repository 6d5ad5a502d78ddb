package com.dradedex.agent.core.agent

import com.dradedex.agent.core.model.ModelError

/**
 * When a failed model call is tried again: transient errors (rate limits, server errors,
 * network, a cut stream) back off exponentially up to [maxRetries] times, and the whole run
 * sleeps no more than [maxTotalMs]. Other errors are not retried.
 */
class RetryPolicy(
    val maxRetries: Int = 3,
    val baseMs: Long = 1_000,
    val maxDelayMs: Long = 30_000,
    val maxTotalMs: Long = 120_000,
) {
    /** The wait before retry number [retries] + 1, or null when [e] is not retried. */
    fun delayFor(e: ModelError, retries: Int, totalWaitMs: Long): Long? {
        if (retries >= maxRetries) return null
        val asked = when (e) {
            is ModelError.RateLimited -> e.retryAfterMs
            is ModelError.Server -> if (e.status >= 500 || e.status == 408) null else return null
            is ModelError.Network, is ModelError.StreamCut -> null
            else -> return null
        }
        val backoff = asked ?: (baseMs shl retries.coerceAtMost(16))
        val wait = backoff.coerceAtMost(maxDelayMs)
        if (totalWaitMs + wait > maxTotalMs) return null
        return wait
    }

    companion object {
        /** One try, no retry. */
        val NONE = RetryPolicy(maxRetries = 0)

        /** A short name of the error for the run's state events. */
        fun label(e: ModelError): String = when (e) {
            is ModelError.RateLimited -> "rate_limited"
            is ModelError.Server -> "http_${e.status}"
            is ModelError.Network -> "network"
            is ModelError.StreamCut -> "stream_cut"
            else -> e::class.simpleName ?: "error"
        }
    }
}
