/*
 * Defines a batchable, write-risk tool that asks the current screen to go back. The tool passes
 * that result through action, then shows the screen and reports the effect.
 */
package com.dradedex.agent.core.uistate.tools

import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.action
import com.dradedex.agent.core.uistate.getScreen

/** Navigates back on the current screen. */
internal class Back(f: ScreenFamily) : ScreenTool(f, "back") {
    override val verb = Verb.Back
    override val batchable = true
    /**
     * Routable only when the screen family it was built from is routable.
     */
    override val routable = f.routable
    override val label = "返回"
    override val risk = Risk.Write
    override val showsScreenAfter = true
    override val reportsEffect = true
    override val logged = true
    /**
     * Built lazily on first access, with no arguments beyond the name and describe() text.
     */
    override val def by lazy { ToolDef(name, describe()) }
    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution = action(ctx, getScreen(ctx).back())
}
