package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.capability.CapabilityKey
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ToolContext

/** The phone group's own verbs (the screen verbs come with the phone screen family). */
object PhoneGroup {
    const val ID = "phone"

    val tools: List<AgentTool> = listOf(
        LaunchApp, ListApps, OpenLink, PhoneCommand, SetTimer, ShowAlarms, AddCalendarEvent, ShareText,
        SetWheel, PhoneDialog, PhoneWait, PhoneEventTool, AppAfterTask,
    )

    /** Verbs known to the run's records but never offered (their [AgentTool.offered] is false). */
    val speculativeTools: List<AgentTool> = listOf(ActionChainTool)

    /** The run's phone, put on the tool context when the phone capability opens. */
    val KEY = CapabilityKey<PhoneCapability>("phone")
}

/** The run's phone capability; only phone tools call this, and they are offered only with it. */
val ToolContext.phone: PhoneCapability get() = this[PhoneGroup.KEY]
