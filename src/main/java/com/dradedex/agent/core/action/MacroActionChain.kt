package com.dradedex.agent.core.action

import kotlinx.serialization.Serializable

/** Mirrors a single entry inside the LLM's JSON response. */
@Serializable
data class MacroActionChain(
    val steps: List<MacroStep>,
    val fallbackStrategy: String = "stop_and_query",
    val comment: String? = null,
)
