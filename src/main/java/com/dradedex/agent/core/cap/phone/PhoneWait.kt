/*
 * Provides a read-only phone tool that waits until a screen condition holds or a timeout passes.
 * The tool definition declares the arguments, and execute checks them, hands the wait to the
 * screen taken from the tool context, and reports the outcome as JSON.
 */
package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.getScreen
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PhoneWait : PhoneTool {
    override val verb = Verb.WaitFor
    override val risk = Risk.Read
    override val label = "等待界面条件"
    override val yieldsToSteer = true
    override val def = ToolDef(
        name = "phone_wait",
        description = Prompts.tool("phone_wait"),
        params = mapOf(
            "condition" to str("appear, disappear, activity, or stable.", listOf("appear", "disappear", "activity", "stable")),
            "value" to str("Text for appear/disappear; activity class name for activity."),
            "timeoutMs" to int_("Maximum wait in milliseconds, 0-30000 (default 10000).", min = 0, max = 30000),
        ),
        required = listOf("condition"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val condition = a.str("condition")!!
        val value = a.str("value", max = 200)
        // Only "stable" may omit value; appear, disappear and activity without it raise ArgError
        // on "value".
        if (condition != "stable" && value == null) throw ArgError("value", "required")
        // An absent timeoutMs falls back to 10000 ms, so passing 2500 waits at most 2500L ms.
        val timeout = a.int_("timeoutMs", min = 0, max = 30000)?.toLong() ?: 10000L
        val met = ctx.getScreen().waitFor(condition, value, timeout)
        // ok and met always carry the same boolean, and a false result also gets an "error" entry
        // of "timeout".
        return ToolExecution(buildJsonObject {
            put("ok", met)
            put("met", met)
            put("condition", condition)
            if (!met) put("error", "timeout")
        })
    }
}
