/*
 * Reports whether the current screen can be worked on, as a JSON answer whose app field is keyed
 * by the family's place key. It first asks the screen checker for a structured verdict and, if it
 * gets one, returns that verdict's state, reasons and a hint picked by hintFor. Only when the
 * checker returns null does it fall back to a session snapshot.
 */
package com.dradedex.agent.core.uistate.tools

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.HINT_UNSUPPORTED_BROWSER
import com.dradedex.agent.core.tool.HINT_PROTECTED
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.uistate.ScreenCheck
import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.ScreenState
import com.dradedex.agent.core.uistate.screen
import com.dradedex.agent.core.uistate.session

import kotlinx.serialization.json.put

internal class Diagnose(f: ScreenFamily): ScreenTool(f, "diagnose") {
    override val verb = Verb.Diagnose
    override val label = "检查屏幕"
    override val risk = Risk.Write
    override val def by lazy { ToolDef(name, describe()) }
    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val k = family.placeKey
        // Hint for the checked screen state; a blank screen with no window
        // uses the family's own empty hint.
        fun hintFor(check: ScreenCheck) = when (check.state) {
            // An unsupported-browser verdict is advisory, not a block; only
            // a hint is added.
            ScreenState.NORMAL -> if (check.takeoverReason == "unsupported_browser") HINT_UNSUPPORTED_BROWSER else null
            // The unreadable-window hint needs a known current app so it can name it; any other
            // blank case gets the generic blank hint.
            ScreenState.BLANK -> if (check.currentApp == null && check.cause == "no window") Feedback.get(family.emptyHint)
                else if (check.currentApp != null && check.cause == "unreadable window") Feedback.format("unreadable_window", "app" to check.currentApp)
                else Feedback.get("screen.blank")
            ScreenState.LOADING -> Feedback.get("screen.loading")
            ScreenState.PROTECTED -> HINT_PROTECTED
            // Name what is blocking so the user can be asked for concrete help.
            ScreenState.NEEDS_HUMAN -> if (check.takeoverReason == "access_blocked") Feedback.get("barrier.access_blocked")
                else Feedback.format("screen.needs_human", "reason" to check.takeoverReason)
        }
        val check = ctx.screen.checkScreen()
        // Usable is true only for NORMAL; takeoverReason, cause and hint are written only when
        // non-null, so a plain NORMAL screen carries no hint.
        if (check != null) return ok { put(k, check.currentApp); put("state", check.state.wire); put("usable", check.state == ScreenState.NORMAL); put("needsHuman", check.needsHuman); check.takeoverReason?.let { put("takeoverReason", it) }; check.cause?.let { put("cause", it) }; hintFor(check)?.let { put("hint", it) } }
        val snap = ctx.session.snapshot()
        // Without a checker verdict, the screen counts as usable if at least one snapshot element
        // is meaningful.
        val usable = snap.elements.any { it.meaningful }
        // This path never reports needsHuman; the app falls back to unreadableApp, and the hint
        // names that app when known.
        return ok { put(k, snap.packageName ?: snap.unreadableApp); put("usable", usable); put("needsHuman", false); if (!usable) put("hint", snap.unreadableApp?.let { Feedback.format("unreadable_window", "app" to it) } ?: Feedback.get("screen.no_elements")) }
    }
}
