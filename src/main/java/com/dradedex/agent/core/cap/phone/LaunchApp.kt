/*
 * Opens an app on the phone, optionally a cold restart or another user's copy of it. When deep
 * links are enabled, the package text is first tried as a shortcut link. If that fails, the app is
 * opened by its resolved package, retrying once after waiting for another task to release it.
 * Before each open path, execute clears ctx.refusedPay, and it sets ctx.appOpened only on an ok
 * result. logTarget and observations later read the same argument JSON to build a log label and a
 * fact.
 */
package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.observation.ObsKind
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Entry
import com.dradedex.agent.core.tool.EvidenceLog
import com.dradedex.agent.core.tool.LinkPolicy
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.tool.bool
import com.dradedex.agent.core.tool.failCode
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.ActionResult
import com.dradedex.agent.core.uistate.AppWait
import com.dradedex.agent.core.uistate.action
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Launch an app by package. */
object LaunchApp : PhoneTool {
    override val verb = Verb.LaunchApp
    override val batchable = true
    override val routable = true
    override val def = ToolDef(
        name = "phone_launch_app",
        description = Prompts.tool("phone_launch_app"),
        properties = mapOf(
            "package" to str("Exact package name, e.g. com.example.app."),
            "cold" to bool("Restart the app first (default false)."),
            "user" to int_(
                "Only to open another copy of the app (a clone or work-profile copy): the user " +
                "value of that copy's phone_list_apps entry. Leave out for the main app.",
                min = 0, max = MAX_USER,
            ),
            "wait" to int_(
                "Only when another task is using this app: seconds to wait for it to be free, " +
                "then open it (at most $MAX_WAIT_S). Leave out to get the in-use result at once.",
                min = 1, max = MAX_WAIT_S,
            ),
        ),
        required = listOf("package"),
    )
    override val label = "打开 App"
    override val risk = Risk.Write
    override val entry = Entry.Opens
    override val showsScreenAfter = true
    override val logged = true

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        // Throws if package is absent; def lists package as required.
        val share = args.str("package")!!
        val raw = LinkPolicy.resolveShortcut(share)
        // An ok link result returns at once, without the package field that the normal path adds.
        // Any other link result falls through to the package launch below.
        if (raw != null && ctx.phone.deepLinks) {
            ctx.refusedPay = null
            val callResult = ctx.phone.screen.openLink(null, raw, null)
            val result = ctx.action(callResult)
            if (result.content["ok"] == JsonPrimitive(true)) {
                ctx.appOpened = true
                return result
            }
            // The link did not open: resolve the package normally.
        }
        val pkg = resolveAppPackage(share, ctx)
        val user = args.int_("user", min = 0, max = MAX_USER)
        val cold = args.bool("cold", false)
        // Only waits for the app to be free when the caller asks for it.
        val waitSec = args.int_("wait", min = 1, max = MAX_WAIT_S)
        // Fails with copy_not_found before opening anything when no listed copy matches both the
        // package and the user id. An example is user 10 for an app that only has a user 0 copy.
        if (user != null && ctx.phone.screen.appCopies().none { it.packageName == pkg && it.userId == user }) {
            return ctx.action(ActionResult.Failed(COPY_NOT_FOUND))
        }

        ctx.refusedPay = null
        // Defined locally so the retry repeats the same call with the same user and cold flag. A
        // cold start is therefore requested again on the retry.
        suspend fun open() = if (user != null) ctx.phone.screen.openAppCopy(pkg, user, cold)
        else ctx.phone.screen.openApp(pkg, cold)

        var observation = open()
        // At most one retry. It happens only when wait was given and the first open failed
        // specifically because another task holds the app.
        if (waitSec != null &&
            observation is ActionResult.Failed &&
            observation.reason == "app_in_use_by_other_task"
        ) {
            // The wait is converted from seconds to milliseconds, so wait 30 gives 30000 ms.
            when (ctx.phone.screen.awaitAppFree(pkg, user, waitSec * 1000L)) {
                AppWait.Free -> observation = open()
                AppWait.WouldDeadlock -> return failCode(WAIT_WOULD_DEADLOCK)
                AppWait.TimedOut -> return failCode(WAIT_TIMED_OUT)
                // Waiting is not possible; keep the in-use result we already have.
                AppWait.Unsupported -> {}
            }
        }
        val result = ctx.action(observation)
        // Failed results pass through unchanged, and ctx.appOpened is not set for them.
        if (result.content["ok"] != JsonPrimitive(true)) return result

        ctx.appOpened = true
        // Add the resolved package to the result.
        return unreadable(ctx, pkg, result.with(JsonObject(result.content + ("package" to JsonPrimitive(pkg)))))
    }

    /**
     * Gives "com.example.app (user 10)" with a user argument and just the package without one.
     * Returns null when there is no package argument, whether or not the call succeeded.
     */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        o.argStr("package")?.plus((o["user"] as? JsonPrimitive)?.contentOrNull?.let { " (user $it)" } ?: "")

    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        // Records a fact only for an ok result that has a package argument; otherwise the list is
        // empty.
        if (r.content["ok"] != JsonPrimitive(true)) return emptyList()
        val app = o.argStr("package") ?: return emptyList()
        // Name the other copy when a user is given.
        val profile = (o["user"] as? JsonPrimitive)?.contentOrNull?.let { "(另一份,用户 $it)" } ?: ""
        return listOfNotNull(
            Observation(
                ObsKind.Fact,
                "$name 打开了 $app$profile" + log.appLabels[app]?.let { "(App 名字「$it」)" }.orEmpty(),
                "phone",
            ),
        )
    }

    /**
     * The same bound caps the wait both in the schema and when the argument is parsed.
     */
    const val MAX_WAIT_S = 180
    /**
     * These codes are returned by execute as failure results.
     */
    const val WAIT_TIMED_OUT = "app_wait_timed_out"

    const val WAIT_WOULD_DEADLOCK = "app_wait_would_deadlock"

    const val COPY_NOT_FOUND = "copy_not_found"

    /**
     * The same bound limits user both in the schema and when the argument is parsed.
     */
    private const val MAX_USER = 99999
}
