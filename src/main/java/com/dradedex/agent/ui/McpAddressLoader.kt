/*
 * Fetches the address list from McpRuntime.addresses() each time it is invoked and ignores the
 * scope argument.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.mcp.McpRuntime
import kotlinx.coroutines.CoroutineScope

internal class McpAddressLoader : suspend (CoroutineScope) -> List<String> {
    override suspend fun invoke(scope: CoroutineScope): List<String> = McpRuntime.addresses()
}
