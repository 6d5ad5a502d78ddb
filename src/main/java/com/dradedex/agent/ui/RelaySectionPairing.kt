/*
 * Hands the relay url and pairing code to the runtime's pairRelay, suspending until it returns.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.mcp.McpRuntime

internal suspend fun pairRelaySection(runtime: McpRuntime, url: String, code: String) {
    runtime.pairRelay(url, code)
}
