/*
 * Runs caller-supplied code in the current web tab as the body of an async function and turns the
 * outcome into a tool result. `execute` validates the code and timeout, then runs it through
 * `runScript` with a `ScriptCalls` tied to this call. Tab crash, handover, open-dialog and
 * `ScriptAbort` exceptions become `ScriptRun.Failed` values rather than escaping. `calls.content`
 * then builds the reply, and any non-null result also produces a `web_read` observation.
 */
package com.dradedex.agent.core.cap.web

import com.dradedex.agent.core.observation.Untrusted
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.FAILURE_MESSAGES
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.uistate.getLastSnapshot
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * `web_script` — 页面脚本。`code` 在当前标签页里当作 async 函数体跑，`timeoutMs` 上限 60 秒、默认 30 秒。
 */
object WebScriptTool : WebTool {
    override val verb = Verb.Script
    override val risk = Risk.Write
    override val composite = true

    /**
     * The schema limits (8000 characters, 1000–60000 ms) match the bounds that `execute` passes to
     * `args.str` and `args.int`.
     */
    override val def = ToolDef(
        name = "web_script",
        description = Prompts.tool(
            "web_script",
            "max_actions" to 20, "max_reads" to 40, "max_seconds" to 60,
        ),
        parameters = mapOf(
            "code" to buildJsonObject {
                put("type", "string"); put("minLength", 1); put("maxLength", 8000)
                put("description",
                    "Body of an async function, e.g. " +
                        "`const s = await hana.snapshot(); return s.elements.filter(e => e.role === 'link').map(e => e.name);`")
            },
            "timeoutMs" to buildJsonObject {
                put("type", "integer"); put("minimum", 1000); put("maximum", 60000)
                put("description", "Time limit for the whole script, 1000-60000 ms (default 30000).")
            },
        ),
        required = listOf("code"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        // The `!!` relies on `code` being the one required parameter.
        val code = args.str("code", max = 8000)!!
        PageScriptProtocol.codeProblem(code)?.let { throw ArgError("code", it) }
        // When `timeoutMs` is absent, the timeout falls back to 30000 ms.
        val timeoutMs = args.int("timeoutMs", 1000, 60000)?.toLong() ?: 30000L

        val calls = ScriptCalls(ctx.callId, ctx.sub, ctx.tools)
        // Each handled exception becomes a failure carrying its own error key, so the call still
        // builds content. Other exception types propagate.
        val run = try {
            getWeb(ctx)!!.runScript(code, timeoutMs, calls)
        } catch (_: WebTabCrashed) {
            ScriptRun.Failed("tab_crashed", FAILURE_MESSAGES.getValue("tab_crashed"))
        } catch (_: WebTabHandedOver) {
            ScriptRun.Failed("handed_over", FAILURE_MESSAGES.getValue("handed_over"))
        } catch (_: WebDialogOpen) {
            ScriptRun.Failed("dialog_open", FAILURE_MESSAGES.getValue("dialog_open"))
        } catch (e: ScriptAbort) {
            ScriptRun.Failed(e.error, e.message.orEmpty())
        }

        val content = calls.content(run)
        // 脚本返回了非 null 的值时，另附一条 web_read 观测写明结果。
        val resultText = (content["result"] as? kotlinx.serialization.json.JsonPrimitive)
            ?.contentOrNull?.takeIf { it != "null" }
        // A JSON null result yields a null `contentOrNull`, and a result that is the string "null"
        // is filtered out. Neither case produces an observation or a rewrite of `result`.
        val observation = if (resultText != null) {
            val url = getLastSnapshot(ctx)?.web?.url ?: "当前网页"
            webRead(
                text = "页面脚本的结果($url)\n$resultText",
                targetUrl = getLastSnapshot(ctx)?.web?.url,
            )
        } else null
        // 结果用 untrusted 标记包好并限长；超长时 truncated 标真。
        val body = if (resultText == null) content
            else JsonObject(content +
                ("result" to JsonPrimitive(Untrusted.wrapWithin(
                    resultText, 20000))) +
                ("truncated" to JsonPrimitive(content["truncated"] == JsonPrimitive(true) ||
                        resultText.length > 19975)))
        // `truncated` stays true if `content` already set it. Otherwise it becomes true when the
        // result is longer than 19975 characters, for example a 20000-character result.
        return ToolExecution(body).observing(observation)
    }
}
