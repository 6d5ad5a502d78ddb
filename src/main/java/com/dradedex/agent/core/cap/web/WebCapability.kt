package com.dradedex.agent.core.cap.web

import com.dradedex.agent.core.capability.Capability
import com.dradedex.agent.core.capability.CapabilityStatus
import com.dradedex.agent.core.capability.PromptEnv
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.uistate.IdleScroll
import com.dradedex.agent.core.uistate.PlacePace
import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.Surface
import com.dradedex.agent.core.uistate.WritePacer
import com.dradedex.agent.core.uistate.tools.ScreenTool
import com.dradedex.agent.core.workspace.WorkspacePathCheck

/**
 * Web pages as a capability: the run's page port [web] (null: the run has no pages), how
 * /workspace paths are checked for uploads ([workspacePath]), the pause kept between writes
 * ([pacing]) and on each site ([placePace]), and the idle scrolls between writes ([idleScroll]).
 */
class WebCapability(
    val web: WebPort?,
    val workspacePath: ((String) -> WorkspacePathCheck?)? = null,
    val pacing: PagePacing = PagePacing.off,
    val placePace: (String) -> PlacePace = { PlacePace.NONE },
    val idleScroll: IdleScroll? = null,
) : Capability {
    override val id = ID

    override val surface: Surface? = web?.let { port ->
        object : Surface {
            override val id = ID
            override val screen = port
            override val family = FAMILY
        }
    }

    override fun status(): CapabilityStatus =
        if (web == null) CapabilityStatus.Unavailable("no web pages in this run") else CapabilityStatus.Available

    override fun tools(): List<AgentTool> = Companion.tools()

    override fun sections(env: PromptEnv): List<String> = emptyList()

    override fun onTaskStart(ctx: ToolContext) {
        val port = web ?: return
        ctx[WebGroup.PORT] = port
        val pacers: MutableMap<String, WritePacer> = ctx[WritePacer.KEY] ?: HashMap<String, WritePacer>().also { ctx[WritePacer.KEY] = it }
        pacers[id] = WritePacer(port, pacing.minGapMs, placePace, idleScroll)
    }

    companion object {
        const val ID = "web"

        /** A web page: tools named web_*, the site in front reported as currentSite. */
        val FAMILY = ScreenFamily("web", "web_", "currentSite", "screen.no_elements", "w")

        /** The web's verbs: the screen verbs of [FAMILY] and the group's own. */
        fun tools(): List<AgentTool> = ScreenTool.of(FAMILY) + WebGroup.tools
    }
}
