package com.dradedex.agent.core.cap.web

import com.dradedex.agent.core.capability.CapabilityKey
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ToolContext

/** The web group's own verbs (the screen verbs come with the web screen family). */
object WebGroup {
    val tools: List<AgentTool> = listOf(WebNavigate, WebReadTool, WebTabs, WebScriptTool, WebWaitFor)

    /** The run's page port, put on the tool context when the web capability opens. */
    val PORT = CapabilityKey<WebPort>("web.port")
}

/** The run's page port, or null when the run has no pages. */
fun getWeb(ctx: ToolContext): WebPort? = ctx[WebGroup.PORT]

/** The run's page port, or null when the run has no pages. */
val ToolContext.web: WebPort? @JvmName("webPort") get() = getWeb(this)
