/*
 * Lets the agent report which kind of barrier is blocking the screen and returns a canned
 * next-step hint, without acting on the screen itself. execute first runs checkSurface, then
 * validates kind against BARRIER_KINDS and the length of reason, and only then builds a result
 * holding the kind and the hint picked by hint.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.BARRIER_KINDS
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.put

/** 处理障碍：只报告障碍类型并给出下一步提示，本身不操作画面。 */
object HandleObstacle : SurfaceAware {
    override val verb = Verb.HandleObstacle
    override val label = "遇到障碍"
    /**
     * Marked as read risk, since it only reports what it sees and never changes the screen.
     */
    override val risk = Risk.Read
    override val withScreens = true                             // 要看画面才能判断是哪种障碍
    override val def = ToolDef(
        "handle_obstacle",
        Prompts.tool("handle_obstacle"),
        mapOf(
            "kind" to str(
                "What is in the way: popup = a promotion, guide or update dialog that can be closed; login = a sign-in wall; captcha = a human-verification puzzle; access_blocked = the app or site is limiting access (操作频繁, 环境异常, or a verification that keeps coming back); payment = paying, entering a password or an identity check.",
                BARRIER_KINDS,
            ),
            "reason" to str("What on the screen shows it."),
        ),
        listOf("kind"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        checkSurface(a, ctx)
        val kind = a.str("kind")!!
        // Any value outside BARRIER_KINDS is rejected with an ArgError naming the field and
        // listing the allowed values joined by '|'.
        if (kind !in BARRIER_KINDS) {
            throw ArgError("kind", "must be one of " + BARRIER_KINDS.joinToString("|"))
        }
        // The returned value is discarded, so reason is only length-checked and never appears in
        // the result.
        a.str("reason", max = 300)                                 // 可缺省，但填了就得合法
        return ok {
            put("kind", kind)
            put("hint", hint(kind))
        }
    }

    /**
     * Each of the four named kinds maps to its own Feedback key, and every other string falls
     * through to barrier.payment, so a kind added to BARRIER_KINDS without its own branch here
     * would get the payment hint.
     */
    private fun hint(kind: String) = when (kind) {
        "popup" -> Feedback.get("barrier.popup")
        "login" -> Feedback.get("barrier.login")
        "captcha" -> Feedback.get("barrier.captcha")
        "access_blocked" -> Feedback.get("barrier.access_blocked")
        else -> Feedback.get("barrier.payment")
    }
}
