package com.dradedex.agent.core.uistate.tools

import com.dradedex.agent.core.risk.GateTarget
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.tool.bool
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.PressKeys
import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.action
import com.dradedex.agent.core.uistate.getLastSnapshot
import com.dradedex.agent.core.uistate.getScreen
import com.dradedex.agent.core.uistate.lastOrSnapshot
import com.dradedex.agent.core.uistate.toPx
import com.dradedex.agent.core.uistate.withPortRef
import kotlinx.serialization.json.JsonObject

private val REF_ARGS = mapOf(
    "ref" to str("Element ref such as @e3 from the latest read of this screen; must be paired with its snapshotId."),
    "snapshotId" to str("snapshotId of the screen read that produced the ref. A mismatch returns ref_expired."),
)

/** Scrolls the screen or one scrollable element. */
internal class Scroll(f: ScreenFamily) : ScreenTool(f, "scroll") {
    override val verb = Verb.Scroll
    override val label = "\u6eda\u52a8"
    override val risk = Risk.Write
    override val batchable = true
    override val routable = f.routable
    override val showsScreenAfter = true
    override val reportsEffect = true
    override val logged = true
    override val def by lazy {
        ToolDef(name, describe(), mapOf(
            "direction" to str("Which way the content moves into view.", DIRECTIONS),
        ) + REF_ARGS, listOf("direction"))
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val direction = a.str("direction")!!
        if (direction !in DIRECTIONS) throw ArgError("direction", "must be one of ${DIRECTIONS.joinToString("|")}")
        val ref = a.ref()
        return withPortRef(ctx, ref) { r -> action(ctx, getScreen(ctx).scroll(direction, r?.first, r?.second)) }
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        refTarget(o, r, getLastSnapshot(ctx)) ?: argStr(o, "direction")

    companion object { val DIRECTIONS = listOf("up", "down", "left", "right") }
}

/** Swipes from one point to another (0..999 grid), e.g. to page or dismiss. */
internal class Swipe(f: ScreenFamily) : ScreenTool(f, "swipe") {
    override val verb = Verb.Swipe
    override val label = "\u6ed1\u52a8"
    override val risk = Risk.Write
    override val gateTarget = GateTarget.Swipe
    override val batchable = true
    override val routable = f.routable
    override val showsScreenAfter = true
    override val reportsEffect = true
    override val logged = true
    override val def by lazy {
        val grid = "Normalized 0-999 (0,0 is top-left, 999,999 is bottom-right) over the latest screen."
        ToolDef(name, describe(), mapOf(
            "x1" to int_(grid, 0, 999), "y1" to int_(grid, 0, 999),
            "x2" to int_(grid, 0, 999), "y2" to int_(grid, 0, 999),
            "durationMs" to int_("How long the swipe takes; default 300.", 50, 3000),
        ), listOf("x1", "y1", "x2", "y2"))
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val x1 = a.coord("x1") ?: throw ArgError("x1", "required")
        val y1 = a.coord("y1") ?: throw ArgError("y1", "required")
        val x2 = a.coord("x2") ?: throw ArgError("x2", "required")
        val y2 = a.coord("y2") ?: throw ArgError("y2", "required")
        if (x1 == x2 && y1 == y2) throw ArgError("x2", "the swipe must move: give an end point other than its start")
        val duration = (a.int_("durationMs", 50, 3000) ?: 300).toLong()
        val s = lastOrSnapshot(ctx)
        return action(ctx, getScreen(ctx).swipe(
            toPx(x1, s.width), toPx(y1, s.height), toPx(x2, s.width), toPx(y2, s.height), duration,
        ))
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext) = "${o["x1"]},${o["y1"]}\u2192${o["x2"]},${o["y2"]}"
}

/** Types text into a field, aimed by ref, by point or at the focused field. */
internal class TypeText(f: ScreenFamily) : ScreenTool(f, "type_text") {
    override val verb = Verb.TypeText
    override val label = "\u8f93\u5165\u6587\u5b57"
    override val risk = Risk.Write
    override val batchable = true
    override val routable = f.routable
    override val gateTarget = GateTarget.Enter
    override val showsScreenAfter = true
    override val reportsEffect = true
    override val logged = true
    override val def by lazy {
        ToolDef(name, describe(), mapOf(
            "text" to str("The text to type."),
            "submit" to bool("Press enter after typing."),
        ) + REF_ARGS + POINT_ARGS, listOf("text"))
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val text = a.str("text", min = 1, max = 5000)!!
        val submit = a.bool("submit", false)
        val (aim, exec) = aim(a, ctx)
        if (exec != null) return exec
        return when (aim) {
            is FieldAim.Point -> located(ctx, aim, action(ctx, getScreen(ctx).typeAt(aim.x, aim.y, text, submit)))
            else -> withPortRef(ctx, (aim as FieldAim.Ref).ref) { ref ->
                action(ctx, getScreen(ctx).typeText(ref?.first, ref?.second, text, submit))
            }
        }
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        refTarget(o, r, getLastSnapshot(ctx)) ?: pointTarget(o)

    override fun logTyped(o: JsonObject, r: ToolExecution): String? = argStr(o, "text")
}

/** Presses one of the keys the screen accepts. */
internal class PressKey(f: ScreenFamily) : ScreenTool(f, "press_key") {
    override val verb = Verb.PressKey
    override val label = "\u6309\u952e"
    override val risk = Risk.Write
    override val gateTarget = GateTarget.Key
    override val batchable = true
    override val routable = f.routable
    override val showsScreenAfter = true
    override val reportsEffect = true
    override val logged = true
    override val def by lazy {
        ToolDef(name, describe(), mapOf("key" to str("The key to press.", keys())), listOf("key"))
    }

    private fun keys() = PressKeys.BY_NAME.filterValues { family.keys == null || it in family.keys }.keys.toList()

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val name = a.str("key", max = 40)!!.lowercase()
        val combo = PressKeys.BY_NAME[name]?.takeIf { family.keys == null || it in family.keys }
            ?: throw ArgError("key", "must be one of ${keys().joinToString("|")}")
        return action(ctx, getScreen(ctx).pressKey(combo))
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext) = argStr(o, "key")
}
