package com.dradedex.agent.ui

import com.dradedex.agent.mcp.McpRuntime
import kotlinx.coroutines.CoroutineScope

/**
 * runCatching also catches CancellationException, so a cancelled load yields null instead of
 * rethrowing.
 */
internal class McpTokenLoader(
    private val runtime: McpRuntime,
) : suspend (CoroutineScope) -> String? {
    // Null when the token can't be read from the settings.
    override suspend fun invoke(scope: CoroutineScope): String? = runCatching { runtime.settings.token() }.getOrNull()
}
