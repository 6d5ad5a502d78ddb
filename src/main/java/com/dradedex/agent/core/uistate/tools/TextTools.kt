/*
 * Works out where a text tool should act, from either a ref or a normalized x/y point, and
 * decorates the tool's result with located-target details. `aim` checks the argument combination
 * and returns either a `FieldAim` or a failure to report. A located-ref aim keeps its ref, which
 * `located` later uses to look up `ctx.locatedInfo`.
 */
package com.dradedex.agent.core.uistate.tools

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.LOCATED_REF
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.uistate.locatedInfo
import com.dradedex.agent.core.uistate.lastOrSnapshot
import com.dradedex.agent.core.uistate.toPx
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Android's KeyEvent.KEYCODE_ENTER.
private const val KEYCODE_ENTER = 66

/**
 * Schema for the optional x/y arguments, each an integer limited to 0..999.
 */
internal val POINT_ARGS: Map<String, JsonObject> = mapOf(
    "x" to int_(
        "Instead of a ref: the input box's point (e.g. a visibleText center), tapped before typing. " +
            "Normalized 0-999 (0,0 is top-left, 999,999 is bottom-right) over the latest screen.",
        0, 999,
    ),
    "y" to int_("Normalized 0-999 (0,0 is top-left, 999,999 is bottom-right) over the latest screen.", 0, 999),
)

/** Parse the ref-or-point routing shared by the point tools, with every argument
 *  error naming the offending key. The second element, when set, is the failure
 *  to report instead. */
internal suspend fun aim(
    a: Args,
    ctx: ToolContext,
): Pair<FieldAim?, ToolExecution?> {
    val ref = a.ref(true)
    val x = a.coord("x")
    val y = a.coord("y")
    // When both are given, the error names the coordinate that was supplied: x, unless only y was
    // passed.
    if (ref != null && (x != null || y != null)) {
        throw ArgError(if (x == null) "y" else "x", "choose either ref or x+y, not both")
    }
    // Exactly one coordinate was given, so the error names the missing one; passing only y reports
    // "x".
    if (ref == null && (x == null) != (y == null)) {
        throw ArgError(if (x == null) "x" else "y", "x and y go together")
    }
    // A located ref becomes a pixel point that keeps its ref. A null lookup is reported as
    // `ref_expired`.
    if (ref != null && LOCATED_REF.matches(ref.first)) {
        val point = locatedPixel(ctx, ref.first, ref.second)
        if (point == null) {
            return null to fail("ref_expired", Feedback.get("located_stale"))
        }
        return FieldAim.Point(point.first, point.second, ref.first) to null
    }
    // Scaled against the latest screenshot's width and height. No located ref is stored, so
    // `located` leaves the result unchanged.
    if (ref == null && x != null && y != null) {
        val shot = lastOrSnapshot(ctx)
        return FieldAim.Point(toPx(x, shot.width), toPx(y, shot.height), null) to null
    }
    // Also reached when no ref, x or y is given, so the Ref then holds null.
    return FieldAim.Ref(ref) to null
}

/** Adds the recorded `located` target and the `unverifiedPoint` flag of a located
 *  point aim to [r]; any other aim leaves [r] unchanged. */
internal fun located(ctx: ToolContext, aim: FieldAim?, r: ToolExecution): ToolExecution {
    val ref = (aim as? FieldAim.Point)?.located ?: return r
    val info = ctx.locatedInfo[ref] ?: return r
    val extra = listOfNotNull(
        info.target?.let { "located" to JsonPrimitive(it) },
        if (info.unverified) "unverifiedPoint" to JsonPrimitive(true) else null,
    )
    // Added keys replace same-named keys in the content, because Map plus keeps the right-hand
    // value.
    return if (extra.isEmpty()) r else r.with(JsonObject(r.content + extra))
}

/**
 * Joins the raw JSON x and y as "x,y", so {"x":12,"y":40} gives "12,40". It returns null when x is
 * absent.
 */
internal fun pointTarget(o: JsonObject): String? {
    val x = o["x"] ?: return null
    return "$x,${o["y"]}"
}
