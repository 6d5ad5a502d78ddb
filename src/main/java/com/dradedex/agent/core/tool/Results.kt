@file:JvmName("ResultsKt")

package com.dradedex.agent.core.tool

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A successful result object: `ok` true, then what [block] puts (which may override `ok`). */
fun okObj(block: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject {
    put("ok", true)
    block()
}

/** A successful execution whose content [block] fills. */
fun ok(block: JsonObjectBuilder.() -> Unit): ToolExecution = ToolExecution(okObj(block))

/**
 * A failed execution with error [code] and [message]; [retryable] false tells the model that
 * trying again will not help.
 */
fun fail(code: String, message: String? = null, retryable: Boolean = true): ToolExecution =
    ToolExecution(buildJsonObject {
        put("ok", false)
        put("error", code)
        message?.let { put("message", it) }
        if (!retryable) put("retryable", false)
    })

/** A failed execution with error [code] and its standard message from [FAILURE_MESSAGES]. */
fun failCode(code: String): ToolExecution = fail(code, FAILURE_MESSAGES[code])

/** What the model reads when a call's arguments were refused: the field and what is wrong. */
fun invalidArguments(e: ArgError): ToolExecution = ToolExecution(buildJsonObject {
    put("ok", false)
    put("error", "invalid_arguments")
    put("field", e.field)
    put("message", e.message)
    put("recoverable", true)
})

/**
 * What the model reads when it calls [name] and no tool answers to it; [advice] says what to do
 * instead of a retired tool.
 */
fun unknownTool(name: String, advice: String?): ToolExecution = ToolExecution(buildJsonObject {
    put("ok", false)
    put("error", "unknown_tool")
    put("message", if (advice != null) "$name is no longer available: $advice." else "There is no tool named $name.")
})
