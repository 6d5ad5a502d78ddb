/*
 * Captures the current screen as a PNG when vision is enabled in config. It files the image under
 * a fresh shot id, together with the current step and the last snapshot's package and screen text,
 * then returns that id with the image attached. Protected screens produce a recoverable error
 * object and nothing is captured.
 */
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
import com.dradedex.agent.core.tool.okObj
import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.getLastSnapshot
import com.dradedex.agent.core.uistate.getScreen
import com.dradedex.agent.core.uistate.screenText
import com.dradedex.agent.core.visual.Recall
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Screenshot(f: ScreenFamily) : ScreenTool(f, "screenshot") {
    override val verb = Verb.Screenshot
    override val label = "截图"
    override val risk = Risk.Read
    override val def by lazy { ToolDef(name, describe()) }
    override fun usable(ctx: ToolContext) = ctx.config.visionEnabled

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val port = ctx.getScreen()
        // The protection check runs before any capture, so no pixels are read; the result is a
        // hand-built object with ok false and recoverable true rather than a fail().
        if (port.isProtected()) {
            val output = buildJsonObject {
                put("ok", false); put("error", "protected_content"); put("protected", true); put("message", HINT_PROTECTED); put("recoverable", true)
            }
            return ToolExecution(output)
        }
        // A null PNG from the port ends the call with the screenshot_unavailable failure and its
        // feedback text.
        val png = port.screenshotPng()
            ?: return fail("screenshot_unavailable", Feedback["screenshot_unavailable"])
        // The snapshot may be null: the package is then null, the text is empty, and width and
        // height are left out of the output.
        val snap = ctx.getLastSnapshot()
        // This id is stored with the image, returned as screenshotId and listed in attachImages,
        // so all three refer to the same shot.
        val id = ctx.shots.next()
        ctx.shots.remember(Recall(id, ctx.currentStep, snap?.packageName, png, snap?.screenText().orEmpty()))
        val output = okObj {
            if (snap != null) { put("width", snap.width); put("height", snap.height) }
            put("screenshotId", id)
        }
        return ToolExecution(output, png, attachImages = listOf(id))
    }
}
