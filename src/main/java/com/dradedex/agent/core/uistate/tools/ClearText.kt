/*
 * Defines a write tool that empties an input field, aimed either at a screen point or by a ref
 * with its snapshotId. execute resolves the aim, then clears at the point or through the ref, and
 * logTarget names the target for the log.
 */
package com.dradedex.agent.core.uistate.tools

import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.action
import com.dradedex.agent.core.uistate.getLastSnapshot
import com.dradedex.agent.core.uistate.getScreen
import com.dradedex.agent.core.uistate.withPortRef
import kotlinx.serialization.json.JsonObject

/** Clear a field's content, aimed either by element ref or by screen point. */
internal class ClearText(f: ScreenFamily) : ScreenTool(f, "clear_text") {
    override val verb = Verb.ClearText
    override val label = "清空输入框"
    override val risk = Risk.Write
    override val reportsEffect = true
    override val showsScreenAfter = true
    override val batchable = true
    override val routable = f.routable
    override val logged = true
    override val def by lazy {
        // Joins the ref arguments with the shared point arguments.
        ToolDef(name, describe(), mapOf(
            "ref" to str("Element ref such as @e3 from the latest read of this screen; must be paired with its snapshotId."),
            "snapshotId" to str("snapshotId of the screen read that produced the ref. A mismatch returns ref_expired."),
        ) + POINT_ARGS)
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val (aim, exec) = aim(a, ctx)
        // A non-null execution from aim ends the call here, before anything is cleared.
        if (exec != null) return exec
        // Any aim that is not a point is cast to a ref aim. If withPortRef yields a null ref, both
        // parts reach clearText as null.
        return when (aim) {
            is FieldAim.Point -> located(ctx, aim, action(ctx, getScreen(ctx).clearAt(aim.x, aim.y)))
            else -> withPortRef(ctx, (aim as FieldAim.Ref).ref) { ref ->
                action(ctx, getScreen(ctx).clearText(ref?.first, ref?.second))
            }
        }
    }

    /**
     * Prefers a ref description checked against the last snapshot, and falls back to the point
     * arguments when that gives null.
     */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        refTarget(o, r, getLastSnapshot(ctx)) ?: pointTarget(o)
}
