package com.dradedex.agent.core.tool

/** The facts about a tool that can be read without running it. */
interface ToolInfo {
    val name: String
    /** Short label for the person, or null to show the name. */
    val label: String?
    /** The capability the tool belongs to, or null for a general tool. */
    val capability: String?
    /** Whether the tool may run as a step of a batch. */
    val batchable: Boolean
    /** Whether a recorded route may replay the tool. */
    val routable: Boolean
}
