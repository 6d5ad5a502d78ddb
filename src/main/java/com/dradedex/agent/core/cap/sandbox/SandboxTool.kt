package com.dradedex.agent.core.cap.sandbox

import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.observation.Place
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ToolExecution

/** A tool of the sandbox group: runs through [SandboxTools], off the phone's screen. */
interface SandboxTool : AgentTool {
    override val capability: String? get() = SANDBOX
    override val offScreen: Boolean get() = true

    fun ok(r: ToolExecution): Boolean = r.ok()

    fun res(r: ToolExecution, k: String): String? = r.res(k)

    fun String.output(place: Place? = null): Observation =
        com.dradedex.agent.core.cap.sandbox.output(this, place)
}
