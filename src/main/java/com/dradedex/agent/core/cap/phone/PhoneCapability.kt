package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.capability.Capability
import com.dradedex.agent.core.capability.CapabilityStatus
import com.dradedex.agent.core.capability.PromptEnv
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.uistate.IdleScroll
import com.dradedex.agent.core.uistate.PlacePace
import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.WritePacer
import com.dradedex.agent.core.uistate.ScreenPort
import com.dradedex.agent.core.uistate.Surface
import com.dradedex.agent.core.uistate.tools.ScreenTool

/**
 * The phone as a capability: its [screen], whether shortcuts may open as deep links ([deepLinks]),
 * the pause kept between writes ([pacing]) and in each app ([appPace]), the idle scrolls between
 * writes ([idleScroll]), and the per-run state of its system command tool.
 */
class PhoneCapability(
    val screen: ScreenPort,
    val deepLinks: Boolean = false,
    val pacing: AppPacing = AppPacing.off,
    val appPace: (String) -> PlacePace = { PlacePace.NONE },
    val idleScroll: IdleScroll? = null,
) : Capability {
    override val id = PhoneGroup.ID

    /** Whether a command with a dedicated tool was already steered towards it once. */
    var commandSteered = false

    /** Non-zero exits of system commands in a row. */
    var commandFailures = 0

    override val surface: Surface = object : Surface {
        override val id = PhoneGroup.ID
        override val screen = this@PhoneCapability.screen
        override val family = FAMILY
    }

    override fun status(): CapabilityStatus = CapabilityStatus.Available

    override fun tools(): List<AgentTool> = Companion.tools()

    override fun sections(env: PromptEnv): List<String> = emptyList()

    override fun onTaskStart(ctx: ToolContext) {
        ctx[PhoneGroup.KEY] = this
        val pacers: MutableMap<String, WritePacer> = ctx[WritePacer.KEY] ?: HashMap<String, WritePacer>().also { ctx[WritePacer.KEY] = it }
        pacers[id] = WritePacer(screen, pacing.minGapMs, appPace, idleScroll)
    }

    companion object {
        /** The phone's screen: tools named phone_*, the app in front reported as currentApp. */
        val FAMILY = ScreenFamily("phone", "phone_", "currentApp", "screen.no_elements", "s", routable = true)

        /** The phone's current verbs: the screen verbs of [FAMILY] and the group's own. */
        fun tools(): List<AgentTool> = ScreenTool.of(FAMILY) + PhoneGroup.tools
    }
}
