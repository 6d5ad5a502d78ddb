/*
 * Immutable macro description: its id, name, flow nodes, and limits on total steps and duration in
 * milliseconds.
 */
package com.dradedex.agent.core.replay

data class ShadowMacroPlan(
	val macroId: String,
	val macroName: String,
	val flow: List<FlowNode>,
	val maxTotalSteps: Int,
	val maxDurationMs: Long,
)
