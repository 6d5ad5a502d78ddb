/*
 * Collects the six sandbox tools in a fixed order for SandboxCapability, and adds small helpers
 * that wrap sandbox text as an Output observation and read fields from a tool's JSON result.
 */
package com.dradedex.agent.core.cap.sandbox

import com.dradedex.agent.core.observation.ObsKind
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.observation.Place
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ToolExecution

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object SandboxGroup {
    val tools: List<AgentTool> = listOf(
        RunCommand,
        RunBundledScript,
        ReadFile,
        WriteFile,
        SearchFiles,
        ShareFile,
    )
}

const val SANDBOX = "sandbox"

/** Wraps sandbox output as an observation. */
internal fun output(text: String, place: Place? = null, authored: String? = null) =
    Observation(kind = ObsKind.Output, text = text, source = SANDBOX, place = place, authored = authored)

/**
 * True only for the JSON boolean true; a missing key or the string "true" gives false.
 */
internal fun ToolExecution.ok(): Boolean = content["ok"] == JsonPrimitive(true)

/**
 * Gives null for a missing key, a JSON null, or an object or array value.
 */
internal fun ToolExecution.res(k: String): String? = (content[k] as? JsonPrimitive)?.contentOrNull

/** Description of the `timeoutSec` argument. */
private const val TIMEOUT =
    "Time limit in seconds, 1-600 (default 60). The command is stopped when it runs out."
