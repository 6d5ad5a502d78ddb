package com.dradedex.agent.core.capability

import com.dradedex.agent.core.guard.OffScreenGuard
import com.dradedex.agent.core.knowledge.BundledScripts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.uistate.Surface

/**
 * One opened capability of a run (phone, web, sandbox, an MCP server): its tools, its prompt
 * sections and, for screen capabilities, its surface.
 */
interface Capability : PromptSections {
    val id: String
    fun status(): CapabilityStatus
    fun tools(): List<AgentTool>

    /** Whether its tool results may be folded away in the history. */
    val folds: Boolean get() = false

    /** The screen it shows, if it has one. */
    val surface: Surface? get() = null

    /** Bundled scripts it can run, if any. */
    val scripts: BundledScripts? get() = null

    /** A fresh guard for its off-screen actions, or null for none. */
    fun guard(): OffScreenGuard? = null

    /** Whether its prompt sections should be loaded up front for [task]. */
    fun preload(task: String): Boolean = false

    /** Called once the run's tool context exists. */
    fun onTaskStart(ctx: ToolContext) {}
}
