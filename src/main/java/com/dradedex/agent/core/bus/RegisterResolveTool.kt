/*
 * Exposes a single register lookup as an agent tool that is not offered to the agent but can be
 * called from the sandbox. Both execute overloads end in the JsonObject one. It cleans the key,
 * reads RegisterBus, and returns ok, key and value, plus an error on a miss.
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

object RegisterResolveTool : AgentTool {
    override val capability: String get() = "phone"
    override val risk = Risk.Read
    override val verb = Verb.Query
    override val name = "register_resolve"
    override val def = ToolDef(
        name = "register_resolve",
        description = "Resolve content stored in a zero-copy semantic register.",
        params = mapOf("key" to str("Register key to resolve")),
        required = listOf("key")
    )
    // 默认隐藏，不直接提供给 agent。
    override fun offered(ctx: ToolContext) = false
    override val sandboxCallable = true

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        return execute(a.o)
    }

    suspend fun execute(args: JsonObject): ToolExecution {
        // A missing key field and a JSON null both return "missing_key". Otherwise, control
        // characters such as newlines and tabs are stripped and the ends trimmed, so " order_id\n"
        // looks up "$reg:order_id".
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
        val value = RegisterBus.get(rawKey)
        // The reply always shows the prefixed key, the same form RegisterBus stores.
        val fullKey = if (rawKey.startsWith(RegisterBus.PREFIX)) rawKey else "${RegisterBus.PREFIX}$rawKey"
        return ToolExecution(
            buildJsonObject {
                put("ok", value != null)
                put("key", fullKey)
                // value is "" on a miss, so callers must check ok rather than testing value.
                put("value", value ?: "")
                if (value == null) put("error", "register_not_found")
            }
        )
    }
}
