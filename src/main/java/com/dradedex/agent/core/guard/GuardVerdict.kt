package com.dradedex.agent.core.guard

import kotlinx.serialization.json.JsonObject

/** One guard's finding about the run: which rule ([id]), how serious, and the facts behind it. */
data class GuardVerdict(
    val id: String,
    val severity: Severity,
    val detail: JsonObject,
)
