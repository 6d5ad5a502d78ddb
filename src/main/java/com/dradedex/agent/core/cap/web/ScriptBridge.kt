package com.dradedex.agent.core.cap.web

import kotlinx.serialization.json.JsonObject

/**
 * What a page script reaches beyond the page through `hana.*`: the budget that admits each call,
 * the agent's own tools for acting and reading, and the script's log.
 */
interface ScriptBridge {
    /** Null when a call of [op] may run now, else the failure code that refuses it. */
    fun admit(op: String): String?

    /**
     * Runs [call] through the agent's tools; the answer the script gets back, `{ok, value}` or
     * `{ok: false, error, message}`.
     */
    suspend fun call(call: ScriptCall): JsonObject

    /** A `hana.log` line. */
    fun log(text: String)
}
