/*
 * Records whether an installed app should be kept running or closed once the agent's task ends.
 * The tool definition declares the package, action, reason and optional user arguments. `execute`
 * resolves the package, checks the action, trims the reason and reads the user value. It then
 * stores the choice in the phone screen's after-task marks and builds a reply. The reply reports
 * an earlier opposite choice and a feedback hint.
 */
package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.tool.failCode
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

object AppAfterTask : PhoneTool {
    override val def = ToolDef(
        name = "phone_app_after_task",
        description = Prompts.tool("phone_app_after_task"),
        params = mapOf(
            "package" to str("Exact package name of the app, e.g. com.example.app."),
            "action" to str(
                "keep: leave it running in the background after the task " +
                    "(even if it is playing sound). close: close it when the task ends.",
                listOf(KEEP, CLOSE),
            ),
            "reason" to str(
                "Why, in a few words (e.g. the user wants the music to keep " +
                    "playing; a one-time sign-in).",
            ),
            "user" to int_(
                "Only for another copy of the app (a clone or work-profile copy): " +
                    "the user value of that copy's phone_list_apps entry. " +
                    "Leave out for the main app.",
                0,
                MAX_USER,
            ),
        ),
        required = listOf("package", "action", "reason"),
    )

    override val verb = Verb.AppAfterTask

    override val label = "\u5b9a\u4e0b App \u505a\u5b8c\u540e\u7559\u7740\u8fd8\u662f\u5173\u6389"

    override val risk = Risk.Write

    override val logged = true

    /**
     * Joins whichever of package and action are present with a space, so "com.example.app" and
     * "keep" give "com.example.app keep". The result is null when both are missing.
     */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        listOfNotNull(o.argStr("package"), o.argStr("action")).joinToString(" ").takeIf { it.isNotEmpty() }

    override fun aimAt(o: JsonObject): String? = null

    /**
     * Inside this block, `resolveAppPackage` and `screen` are looked up on `ctx.phone`.
     */
    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution = with(ctx.phone) {
        val pkg = resolveAppPackage(a.str("package")!!, ctx)
        val action = a.str("action")!!

        // The action is checked here by hand, so any value other than the two constants fails with
        // an ArgError on "action".
        if (action != KEEP && action != CLOSE) throw ArgError("action", "must be keep or close")
        val reason = a.str("reason", max = 200)!!.trim()

        // Absent means the main app; otherwise the user value of another copy.
        val user = a.int_("user", 0, MAX_USER)

        // When the screen has no after-task store, the call fails with this code and nothing is
        // recorded.
        val marks = screen.afterTask ?: return failCode(AFTER_TASK_UNAVAILABLE)
        // `mark` hands back the previous mark for this package and user, or null when there was
        // none.
        val replaced = marks.mark(pkg, user, keep = action == KEEP, reason)
        ok {
            put("package", pkg)
            if (user != null) put("user", user)
            put("action", action)
            // Only report a previous mark when it pointed the other way.
            replaced?.takeIf { it.keep != (action == KEEP) }?.let {
                put("replaces", if (it.keep) KEEP else CLOSE)
            }
            put("hint", Feedback.get(
                if (action == KEEP) "after_task.keep" else "after_task.close",
            ))
        }
    }

    const val KEEP = "keep"
    const val CLOSE = "close"

    /**
     * The same bound limits the schema and the parsed `user` value.
     */
    private const val MAX_USER = 99999

    const val AFTER_TASK_UNAVAILABLE = "after_task_unavailable"
}
