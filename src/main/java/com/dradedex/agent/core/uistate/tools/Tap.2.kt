package com.dradedex.agent.core.uistate.tools

import com.dradedex.agent.core.tool.VISUAL_TXT_REF
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.uistate.Located
import com.dradedex.agent.core.uistate.ScreenSnapshot
import com.dradedex.agent.core.uistate.lastOrSnapshot
import com.dradedex.agent.core.uistate.located
import com.dradedex.agent.core.uistate.locatedInfo
import com.dradedex.agent.core.uistate.screen
import com.dradedex.agent.core.uistate.session
import com.dradedex.agent.core.uistate.toPx
import com.dradedex.agent.core.vision.hamming
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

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
