/*
 * One serializable macro step: a tool and JSON arguments, plus a predicate, optional expected text
 * and a 300 ms default timeout.
 */
package com.dradedex.agent.core.action

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class MacroStep(
    val tool: String,
    val args: JsonObject,
    val predicate: ChainPredicateKind = ChainPredicateKind.NONE,
    val expectText: String? = null,
    val timeoutMs: Long = 300L,
)
