package com.dradedex.agent.core.tool

import kotlinx.serialization.json.JsonObject

/**
 * View-surface abstraction: tools see the current view through this one interface, never a
 * concrete controller.
 */
interface SurfaceLayer {
    // The surface under control
    fun leave(succeeded: Boolean)
    val current: String
    fun surfaceOf(tool: AgentTool): String
    fun misaimed(tool: AgentTool, args: JsonObject, tools: ToolIndex): ToolExecution?
    fun portRecord(tool: AgentTool, args: JsonObject): JsonObject?

    var captureTargets: Boolean

    // The screen surface
    suspend fun mode(): String
    fun skip()
    suspend fun imageNow(): Pair<ByteArray, Int>
    suspend fun visibleText(): List<String>
    suspend fun viewNow(): ToolDispatcher.Glance
    /**
     * Bounded by timeoutMs, in milliseconds like the other waits here.
     */
    suspend fun settle(timeoutMs: Long)

    fun enter(id: String)

    /**
     * Time and interruption come from the caller's lambdas, so the caller picks the clock and when
     * waiting stops.
     */
    suspend fun waitUntil(
        until: Until,
        clock: () -> Long,
        interrupted: () -> Boolean,
    ): UntilOutcome

    fun setVisible(ids: Set<String>)

    // Wraps a tool body in the surface lifecycle
    suspend fun around(
        tool: AgentTool,
        args: JsonObject,
        inlineScreen: Boolean,
        body: suspend (waitReport: Boolean) -> ToolExecution,
    ): ToolExecution
}
