/*
 * Records one tool call with its arguments as JSON and an optional target name, role and package.
 */
package com.dradedex.agent.core.replay

data class TrajectoryStep(
	val tool: String,
	val argsJson: String,
	val targetName: String? = null,
	val targetRole: String? = null,
	val packageName: String? = null,
)
