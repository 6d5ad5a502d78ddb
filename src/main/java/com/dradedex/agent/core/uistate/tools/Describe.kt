package com.dradedex.agent.core.uistate.tools

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.HINT_PROTECTED
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.failCode
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.described
import com.dradedex.agent.core.uistate.locator
import com.dradedex.agent.core.vision.ScreenUnavailable

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class Describe(f: ScreenFamily): ScreenTool(f, "describe") {
    override val verb = Verb.Describe
    override val risk = Risk.Read
    override val yieldsToSteer = true
    override val def by lazy { ToolDef(name, describe(), mapOf("task" to str("What you want to do on this screen right now, 1-1000 characters."), "reason" to str("Why the element list is not enough, 1-300 characters.")), listOf("task", "reason")) }
    /**
     * The tool is offered only when vision is configured, which execute relies on when it
     * dereferences ctx.locator.
     */
    override fun usable(ctx: ToolContext) = ctx.config.vision != null
    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val task = a.str("task", max = 1000)!!
        a.str("reason", max = 300)
        // CancellationException is rethrown so coroutine cancellation is not reported as a
        // vision_unavailable failure.
        val d = try { ctx.locator!!.describe(task) }
        catch (e: ScreenUnavailable) { return unavailableExecution(e) }
        catch (e: CancellationException) { throw e }
        // Any other failure without a structured screen reason is surfaced
        // as vision_unavailable rather than left uncaught.
        catch (e: Exception) {
            // A null exception message falls back to the exception's simple class name.
            return fail("vision_unavailable", Feedback.format("vision_unavailable", "error" to (e.message ?: e::class.simpleName)))
        }
        // The flag is set only after a description has been returned; every failure path exits
        // before reaching it.
        ctx.described = true
        return ok { put("description", d) }
    }

    /**
     * Maps a structured screen outage onto a tool answer.
     * `protected_content` is returned as a recoverable protected-window
     * state rather than a plain failure; `no_app_open` uses its dedicated
     * failure code. Anything else fails with the producer's message,
     * else the canonical `screen_unavailable` line.
     */
    private fun unavailableExecution(e: ScreenUnavailable): ToolExecution = when (e.reason) {
        "protected_content" -> ToolExecution(buildJsonObject {
            // The result is still a failure (ok false), but it is flagged as protected and
            // recoverable.
            put("ok", false); put("error", "protected_content"); put("protected", true)
            put("message", HINT_PROTECTED); put("recoverable", true)
        })
        "no_app_open" -> failCode("no_app_open")
        else -> fail(e.reason, e.message ?: Feedback.get("screen_unavailable"))
    }
}
