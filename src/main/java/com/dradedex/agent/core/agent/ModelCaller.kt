package com.dradedex.agent.core.agent

import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 收集模型见过的快照 id：工具结果内容若是 JSON 对象，取其 `screen` 对象（没有时取带 `elements` 数组的对象本身）
 * 里的 `snapshotId`。解析不了的结果跳过。
 */
fun visibleReads(messages: List<Message>): Set<String> {
    val ids = HashSet<String>()
    for (message in messages) {
        for (part in message.parts) {
            if (part !is Part.ToolResult) continue
            val obj =
                try {
                    Json.parseToJsonElement(part.content) as? JsonObject
                } catch (e: SerializationException) {
                    null
                } ?: continue
            val screen = obj["screen"] as? JsonObject ?: obj.takeIf { it["elements"] is JsonArray } ?: continue
            (screen["snapshotId"] as? JsonPrimitive)?.contentOrNull?.let { ids += it }
        }
    }
    return ids
}
