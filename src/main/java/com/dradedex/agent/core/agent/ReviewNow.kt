/*
 * Gives the review a clock that reads the loop's own now.
 */
package com.dradedex.agent.core.agent

internal fun AgentLoop.reviewNow(): () -> Long = this::now
