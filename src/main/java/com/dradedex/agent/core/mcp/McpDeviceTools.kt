/*
 * Exposes three argument-less phone tools to an MCP client and routes calls to them. The tools
 * list pairs each name with a description and the one shared empty-object schema. call maps the
 * same names onto DeviceAccess state, wake and unlock, and returns each result through toJson.
 * Arguments are rejected before the name is looked up, so no input ever reaches DeviceAccess.
 */
package com.dradedex.agent.core.mcp

import com.dradedex.agent.core.device.DeviceAccess
import com.dradedex.agent.core.device.toJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Agent-callable phone state/wake/unlock tools. They take no arguments and
 * therefore cannot receive or disclose credentials through the MCP client. */
class McpDeviceTools(private val device: DeviceAccess) {
    /**
     * Input schema that allows only an empty object: no properties, none required, and
     * additionalProperties false, so {} is the one valid input.
     */
    private val schema = buildJsonObject {
        put("type", "object")
        put("properties", JsonObject(emptyMap()))
        put("required", buildJsonArray {})
        put("additionalProperties", false)
    }

    /**
     * The fourth argument is true only for STATE and false for WAKE and UNLOCK.
     */
    val tools: List<McpTaskTools.Tool> = listOf(
        McpTaskTools.Tool(
            STATE,
            "Read phone screen/lock state and whether local remote-unlock permission is enabled. No credentials are returned.",
            schema, true,
        ),
        McpTaskTools.Tool(
            WAKE,
            "Wake the main phone screen. Requires the phone's remote wake/unlock setting. Does not unlock it.",
            schema, false,
        ),
        McpTaskTools.Tool(
            UNLOCK,
            "Wake and unlock the phone using only permission and credentials configured locally on the phone. " +
                "Call before hana_run_task, or when a task is paused because the phone is locked. " +
                "A failed credential attempt blocks further attempts until reconfigured on the phone. " +
                "Cannot approve payments or bypass authentication.",
            schema, false,
        ),
    )

    suspend fun call(name: String, args: JsonObject): JsonObject {
        // Runs before the name switch, so a call with any argument fails here even when the name
        // is unknown; an empty object passes.
        if (args.isNotEmpty()) throw McpTaskTools.ToolError("Device tools accept no arguments; configure credentials on the phone.")
        return when (name) {
            STATE -> device.state().toJson()
            WAKE -> device.wake().toJson()
            UNLOCK -> device.unlock().toJson()
            else -> throw McpTaskTools.ToolError("Unknown tool: $name")
        }
    }

    companion object {
        const val STATE = "hana_device_state"
        const val WAKE = "hana_wake_device"
        const val UNLOCK = "hana_unlock_device"
    }
}
