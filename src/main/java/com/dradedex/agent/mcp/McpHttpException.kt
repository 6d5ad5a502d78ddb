package com.dradedex.agent.mcp

/**
 * A remote MCP server (or its token endpoint) answered with an HTTP failure or a JSON-RPC error:
 * [httpStatus], the JSON-RPC [rpcCode] when there was one, and the server's [wwwAuthenticate]
 * challenge on a refused token.
 */
class McpHttpException(
    val httpStatus: Int,
    message: String,
    val rpcCode: Int? = null,
    val wwwAuthenticate: String? = null,
) : Exception(message)
