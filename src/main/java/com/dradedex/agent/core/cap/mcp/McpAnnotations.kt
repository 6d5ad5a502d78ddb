/*
 * Holds a tool's three optional hints; null means the hint was not given.
 */
package com.dradedex.agent.core.cap.mcp

data class McpAnnotations(
    val readOnlyHint: Boolean? = null,
    val destructiveHint: Boolean? = null,
    val openWorldHint: Boolean? = null,
)
