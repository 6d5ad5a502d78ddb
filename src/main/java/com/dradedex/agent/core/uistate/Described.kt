/*
 * Either resolved arguments with an optional element and note, or a failed tool execution result.
 */
package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.tool.ToolExecution
import kotlinx.serialization.json.JsonObject

internal sealed interface Described {
    class Resolved(
        val args: JsonObject,
        val element: UiElement?,
        val note: JsonObject? = null,
    ) : Described

    class Failed(val result: ToolExecution) : Described
}
