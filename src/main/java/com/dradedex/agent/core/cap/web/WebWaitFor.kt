/*
 * Validates a request to wait on a web page, runs the wait through the context's browser session,
 * and turns the outcome into a tool result. The condition becomes a WaitKind, and seconds is
 * range-checked and then converted to a millisecond timeout. Browser exceptions return fail codes,
 * while any finished wait, met or not, returns ok.
 */
package com.dradedex.agent.core.cap.web

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.record.Redactor
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.failCode
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `web_wait_for`（Read）：等网页满足条件（`text_present` / `text_absent` / `url_contains` /
 * `network_idle`）再继续。`seconds` 取 0.5–15 s（默认 5 s）；`network_idle` 不要求传 `value`。
 * 结果带 `met` 与 `waitedMs`；未满足时附 `hint`。浏览器侧异常映射为对应的失败码。
 */
internal object WebWaitFor : WebTool {
  override val verb = Verb.WaitFor
  override val label = "等网页变化"
  override val yieldsToSteer = true
  override val risk = Risk.Read

  /**
   * The schema's 0.5–15 bounds match the check in execute, and max_seconds 15 is passed into the
   * prompt text.
   */
  override val def =
    ToolDef(
      name = "web_wait_for",
      description = Prompts.tool("web_wait_for", "max_seconds" to 15),
      parameters =
        mapOf(
          "condition" to
            str(
              "What to wait for.",
              enum = listOf("text_present", "text_absent", "url_contains", "network_idle"),
            ),
          "value" to str("The text or url fragment; required except for network_idle."),
          "seconds" to
            buildJsonObject {
              put("type", "number")
              put("description", "0.5-15 seconds (default 5).")
              put("minimum", 0.5)
              put("maximum", 15)
            },
        ),
      required = listOf("condition"),
    )

  override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
    val condition = a.str("condition")!!
    val kind = WaitKind.of(condition)
    if (kind == null) {
      // The error lists every wire name from WaitKind.entries, joined by "|".
      throw ArgError("condition", "must be one of ${WaitKind.entries.joinToString("|") { it.wire }}")
    }
    val value = a.str("value", max = 500)
    // For network_idle a missing value stays null and is passed to waitFor as is.
    if (kind != WaitKind.NETWORK_IDLE && value == null) {
      throw ArgError("value", "required for $condition")
    }
    // Both bounds are inclusive, so exactly 0.5 or 15 is accepted.
    val seconds = a.number("seconds") ?: 5.0
    if (seconds < 0.5 || seconds > 15.0) {
      throw ArgError("seconds", "must be between 0.5 and 15")
    }
    val out: WaitOutcome
    try {
      // toLong truncates: 2.5 s gives 2500 ms, and 1.2345 s gives 1234 ms.
      out = ctx.web!!.waitFor(kind, value, (1000 * seconds).toLong())
    } catch (d: DevtoolsUnavailable) {
      return failCode("devtools_unavailable")
    } catch (c: WebTabCrashed) {
      return failCode("tab_crashed")
    } catch (h: WebTabHandedOver) {
      return failCode("handed_over")
    } catch (d: WebDialogOpen) {
      return failCode("dialog_open")
    }
    return ok {
      put("condition", condition)
      put("met", out.met)
      put("waitedMs", out.waitedMs)
      val url = out.url
      // The URL is reported only after Redactor.network processes it, and it is omitted when null.
      if (url != null) put("url", Redactor.network(url).url)
      // The hint quotes the requested seconds, not waitedMs.
      if (!out.met) put("hint", Feedback.format("wait_not_met", "seconds" to seconds))
    }
  }
}
