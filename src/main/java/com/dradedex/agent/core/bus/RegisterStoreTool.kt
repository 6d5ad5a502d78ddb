/*
 * Writes a caller-supplied key and value into RegisterBus through an agent tool that is hidden
 * from the agent's offer list but can be called from the sandbox. Both execute overloads converge
 * on the JsonObject one. It validates the key and then the value, stores the pair, and echoes the
 * prefixed key with the stored length.
 */
package com.dradedex.agent.core.bus

import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object RegisterStoreTool : AgentTool {
    override val capability: String get() = "phone"
    override val risk = Risk.Read
    override val verb = Verb.Collect
    override val name = "register_store"
    override val def = ToolDef(
        name = "register_store",
        description = "Store text into a zero-copy semantic register (\$reg:key) for cross-app reuse.",
        params = mapOf(
            "key" to str("Register key, e.g. order_id, sms_code"),
            "value" to str("Value string to be saved")
        ),
        required = listOf("key", "value")
    )
    // 默认隐藏，不直接提供给 agent。
    override fun offered(ctx: ToolContext) = false
    override val sandboxCallable = true

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        return execute(a.o)
    }

    suspend fun execute(args: JsonObject): ToolExecution {
        // Uses the same key cleanup as the resolve tool, so a key written with stray whitespace or
        // control characters is found there by the same cleaned name.
        val rawKey = (args["key"] ?: return ToolExecution(buildJsonObject {
            put("ok", false)
            put("error", "missing_key")
        }))
            .jsonPrimitive.contentOrNull
            ?.replace(Regex("[\\r\\n\\t\\x00-\\x1F\\x7F]"), "")
            ?.trim()
            ?: return ToolExecution(buildJsonObject {
                put("ok", false)
                put("error", "missing_key")
            })
        // Only the key is cleaned; the value is kept verbatim. A missing value field or a JSON
        // null returns "missing_value".
        val value = (args["value"] ?: return ToolExecution(buildJsonObject {
            put("ok", false)
            put("error", "missing_value")
        })).jsonPrimitive.contentOrNull ?: return ToolExecution(buildJsonObject {
            put("ok", false)
            put("error", "missing_value")
        })
        val key = rawKey
        // Uses the same 12000-character cap RegisterBus applies, so a 15000-character value
        // reports a length of 12000.
        val safeValue = value.take(12000)
        RegisterBus.put(key, safeValue)
        // The prefix is added here only for the reply, since RegisterBus normalizes the key
        // itself.
        val fullKey = if (key.startsWith(RegisterBus.PREFIX)) key else "${RegisterBus.PREFIX}$key"
        return ToolExecution(
            buildJsonObject {
                put("ok", true)
                put("key", fullKey)
                put("length", safeValue.length)
            }
        )
    }
}
