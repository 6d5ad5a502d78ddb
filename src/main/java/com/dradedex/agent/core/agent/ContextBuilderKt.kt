/*
 * Clips knowledge bodies whose estimated token count exceeds a fixed limit, appending a hint that
 * points to knowledge_read for the full text.
 */
package com.dradedex.agent.core.agent

internal const val KNOWLEDGE_BODY_LIMIT = 2_000

internal const val KNOWLEDGE_TRUNCATED_HINT =
    "…(truncated; use knowledge_read for the full text)"

internal fun clipBody(body: String, limit: Int, hint: String): String =
    if (TokenEstimate.of(body) > limit) TokenEstimate.clip(body, limit, "\n$hint") else body

internal fun clipKnowledge(body: String): String =
    clipBody(body, KNOWLEDGE_BODY_LIMIT, KNOWLEDGE_TRUNCATED_HINT)
