package com.dradedex.agent.core.uistate.tools

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.risk.GateTarget
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.LOCATED_REF
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.VISUAL_TXT_REF
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.ActionResult
import com.dradedex.agent.core.uistate.Located
import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.ScreenSnapshot
import com.dradedex.agent.core.uistate.action
import com.dradedex.agent.core.uistate.described
import com.dradedex.agent.core.uistate.lastOrSnapshot
import com.dradedex.agent.core.uistate.lastSnapshot
import com.dradedex.agent.core.uistate.located
import com.dradedex.agent.core.uistate.locatedInfo
import com.dradedex.agent.core.uistate.screen
import com.dradedex.agent.core.uistate.session
import com.dradedex.agent.core.uistate.toPx
import com.dradedex.agent.core.uistate.withPortRef
import com.dradedex.agent.core.vision.hamming
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Tap at (x, y) or ref. Reports if screen changed. */
class Tap internal constructor(f: ScreenFamily) : ScreenTool(f, "tap") {
    override val verb = Verb.Tap
    override val batchable = true
    override val routable = f.routable
    override val label = "\u70b9\u51fb"
    override val risk = Risk.External
    override val gateTarget = GateTarget.Tap
    override val showsScreenAfter = true
    override val reportsEffect = true
    override val logged = true

    override val def by lazy { ToolDef(name, describe(), mapOf(
        "ref" to str("Element ref such as @e3 from the latest read of this screen; must be paired with its snapshotId."),
        "snapshotId" to str("snapshotId of the screen read that produced the ref. A mismatch returns ref_expired."),
        "x" to int_("Normalized 0-999 (0,0 is top-left, 999,999 is bottom-right) over the latest screen.", 0, 999),
        "y" to int_("Normalized 0-999 (0,0 is top-left, 999,999 is bottom-right) over the latest screen.", 0, 999),
        "target" to str("Short label of what is being tapped (coordinate taps)."),
        "element" to str("Instead of ref+snapshotId: the element's visible text or accessible name, as shown on the screen. It must match exactly one element on the screen right now."),
        "role" to str("Optional with element: the element's role as shown in the element list (e.g. button, link, textbox), to tell same-named elements apart."),
        "clicks" to int_("1 taps once (default), 2 double-taps.", 1, 2))) }
    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val ref = a.ref(true)
        val x = a.coord("x"); val y = a.coord("y")
        // An omitted clicks value means a single tap.
        val clicks = a.int_("clicks", 1, 2) ?: 1
        val target = a.str("target", max = 80)
        // An element name is never resolved here; only ref+snapshotId or coordinates can be tapped.
        if (a.str("element") != null) throw ArgError("element", "could not be resolved to an element here; use ref+snapshotId")
        // after a describe, coordinate taps must name what they aim at
        if (ref == null && ctx.described && target == null)
            throw ArgError("target", "required for coordinate taps after phone_describe")
        if (ref == null) {
            if (x == null) throw ArgError("x", "required with y when no ref is given")
            if (y == null) throw ArgError("y", "required with x when no ref is given")
        }
        val doubleClick = clicks == 2

        if (ref != null) {
            // a located ref is tapped at its stored pixel; any other ref goes through the screen port
            if (LOCATED_REF.matches(ref.first)) return tapLocated(ref.first, ref.second, doubleClick, ctx)
            return ctx.withPortRef(ref) { ref -> // tap the ref, then retry once at its element's center if nothing changed
                val r = if (doubleClick) ctx.screen.doubleTapRef(ref.first, ref.second) else ctx.screen.tapRef(ref.first, ref.second)
                // Same rule as the coordinate path: retry only when the tap succeeded but
                // explicitly changed nothing and opened nothing.
                if (r !is ActionResult.Ok || r.changed != false || r.opened != null) return@withPortRef action(ctx, r)
                // If the ref is missing from the latest snapshot there is no center to retry at,
                // so the first result stands.
                val el = (ctx.lastSnapshot ?: ctx.session.lastSnapshot)?.elements?.firstOrNull { it.ref == ref.first } ?: return@withPortRef action(ctx, r)
                val r2 = if (doubleClick) ctx.screen.doubleTapXY(el.centerX, el.centerY) else ctx.screen.tapXY(el.centerX, el.centerY)
                // The retry's result is reported only if it changed the screen or opened
                // something; otherwise the original outcome is kept.
                if (r2 is ActionResult.Ok && (r2.changed == true || r2.opened != null)) action(ctx, r2) else action(ctx, r)
            }
        }
        // center-rescue: when a raw tap changed nothing and the point falls inside an element whose
        // center is elsewhere, retry once at that center
        val snapshot = lastOrSnapshot(ctx)
        // The non-null assertions hold because a missing ref with a missing x or y already threw
        // above.
        val (xc, yc) = toPx(x!!, snapshot.width) to toPx(y!!, snapshot.height)
        val r0 = tapAt(ctx, xc, yc, doubleClick)
        // Only an explicit changed == false with nothing opened triggers the retry; a null change
        // flag counts as unknown and is reported as is, so a tap that may have worked is never
        // repeated.
        if (r0 !is ActionResult.Ok || r0.changed != false || r0.opened != null) return action(ctx, r0)
        // Bounds are inclusive on every edge, and with overlapping elements the first one in
        // snapshot order wins.
        val containing = (ctx.lastSnapshot ?: ctx.session.lastSnapshot)?.elements?.firstOrNull {
            it.bounds[0] <= xc && xc <= it.bounds[2] && it.bounds[1] <= yc && yc <= it.bounds[3]
        } ?: return action(ctx, r0)
        // A point already at the element's center would just repeat the same tap.
        if (containing.centerX == xc && containing.centerY == yc) return action(ctx, r0)
        val r1 = tapAt(ctx, containing.centerX, containing.centerY, doubleClick)
        return action(ctx, if (r1 is ActionResult.Ok && (r1.changed == true || r1.opened != null)) r1 else r0)
    }

    private suspend fun tapAt(ctx: ToolContext, x: Int, y: Int, doubleClick: Boolean):
        ActionResult = if (doubleClick) ctx.screen.doubleTapXY(x, y) else ctx.screen.tapXY(x, y)

    /** Taps a located ref at its stored pixel. A successful tap reports the located target, and
     *  flags the point when it was not verified. */
    private suspend fun tapLocated(ref: String, sessionSid: String, doubleClick: Boolean, ctx: ToolContext): ToolExecution {
        // A ref whose pixel can no longer be resolved is reported as ref_expired rather than
        // tapped.
        val (xPx, yPx) = locatedPixel(ctx, ref, sessionSid)
            ?: return fail("ref_expired", Feedback.get("located_stale"))
        val loc = ctx.locatedInfo[ref]
        val label = loc?.target
        val r = tapAt(ctx, xPx, yPx, doubleClick)
        val execution = action(ctx, r)
        // Located fields are added only to a successful tap whose ref has a recorded target;
        // failures pass through unchanged.
        if (label != null && execution.content["ok"] == JsonPrimitive(true)) {
            // the unverified note goes before the outcome's own hint
            val hint = listOfNotNull(
                Feedback.get("located.unverified").takeIf { loc?.unverified == true },
                (execution.content["hint"] as? JsonPrimitive)?.content
            )
            // Keys on the right replace those in execution.content, so the combined hint
            // overwrites the outcome's original hint.
            return ToolExecution(JsonObject(execution.content +
                (mapOf("located" to JsonPrimitive(label)) +
                // present only when true
                (if (loc?.unverified == true) mapOf("unverifiedPoint" to JsonPrimitive(true)) else emptyMap()) +
                (if (hint.isNotEmpty()) mapOf("hint" to JsonPrimitive(hint.joinToString(" "))) else emptyMap()))),
                changed = execution.changed)
        }
        return execution
    }

    // prefer the ref's element, then the stated target, then the raw coordinates
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext) =
        refTarget(o, r, ctx.lastSnapshot) ?: argStr(o, "target") ?: "${o["x"]},${o["y"]}"
}

const val DESCRIBE_TAP = "Instead of ref+snapshotId: the element's visible text or " +
        "accessible name, as shown on the screen. It must match exactly one element on " +
        "the screen right now."

const val DESCRIBE_ROLE =
    "Optional with element: the element's role as shown in the element list " +
            "(e.g. button, link, textbox), to tell same-named elements apart."


/** Pixel point for [ref]. A visual-text ref resolves to the center of its OCR line;
 *  any other ref resolves to its located point, but only while the screen's aHash is
 *  still within 8 of the one recorded with it. Null when the ref is unknown, the
 *  screen is protected, or the screen has changed. */
suspend fun locatedPixel(ctx: ToolContext, ref: String, snapshotId: String): Pair<Int, Int>? {
    // A visual-text ref points at one line of the last OCR read: tap its center.
    val visual = VISUAL_TXT_REF.find(ref)
    if (visual != null) {
        val n = visual.groupValues[2].toIntOrNull()
        val lines = ctx.session.lastOcrText
        val word = if (n != null && lines != null) lines.getOrNull(n) else null
        if (word != null && word.bounds.size == 4) {
            val cx = (word.bounds[0].toInt() + word.bounds[2].toInt()) / 2
            val cy = (word.bounds[1].toInt() + word.bounds[3].toInt()) / 2
            val shot = ctx.session.lastSnapshot ?: lastOrSnapshot(ctx)
            ctx.locatedInfo[ref] = Located(word.text, word.text, word.text, unverified = false)
            return toPx(cx, shot.width) to toPx(cy, shot.height)
        }
    }
    val (point, armedHash) = ctx.located.get(ref, snapshotId) ?: return null
    // A protected screen can't be captured, so the point can't be verified.
    val screen = ctx.screen
    val png = if (screen.isProtected()) null else screen.screenshotPng()
    if (png == null) return null
    if (hamming(ctx.config.vision!!.ops.aHash(png), armedHash) > 8) return null
    // Convert the normalized point using the current snapshot's size.
    val snapshot = ctx.session.peek() ?: lastOrSnapshot(ctx)
    return toPx(point.x, snapshot.width) to toPx(point.y, snapshot.height)
}

/** What a ref-based action targeted: the `located` text the result carries, else the
 *  name of the element with that ref on [last], else the ref itself. Null without a ref. */
fun refTarget(o: JsonObject, r: ToolExecution, last: ScreenSnapshot?): String? {
    val ref = argStr(o, "ref") ?: return null
    return (r.content["located"] as? JsonPrimitive)?.content
        ?: last?.elements?.firstOrNull { it.ref == ref }?.name?.takeIf { it.isNotBlank() }
        ?: ref
}
