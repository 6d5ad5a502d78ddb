package com.dradedex.agent.core.assembly

import com.dradedex.agent.core.cap.mcp.McpCapability
import com.dradedex.agent.core.cap.mcp.McpConnection
import com.dradedex.agent.core.run.RunSpec

/** MCP client: wraps the long-lived [McpConnection]. `open` yields a capability backed by
 * that connection, identified by the endpoint's server id. */
class McpClientProvider(private val connection: McpConnection) : CapabilityProvider {
    /**
     * The "mcp:" prefix keeps this id from ever equalling "web" or "sandbox", so child runs never
     * get MCP.
     */
    override val id: String = "mcp:${connection.endpoint.serverId}"
    override fun open(spec: RunSpec): McpCapability = McpCapability(connection, id)
}
