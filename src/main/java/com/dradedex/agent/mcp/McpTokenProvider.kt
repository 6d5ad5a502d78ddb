package com.dradedex.agent.mcp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Gives the bearer token for a remote MCP server; null sends no Authorization header. */
interface McpTokenProvider {
    /** The current token; [forceRefresh] after the server refused the last one. */
    suspend fun getAccessToken(forceRefresh: Boolean): String?

    /** Runs [request] on [http] and returns its status and body text. */
    suspend fun executeSimple(http: OkHttpClient, request: Request): Pair<Int, String> = http.executeSimple(request)
}

/** Runs [request] off the caller's thread and returns its status and body text. */
internal suspend fun OkHttpClient.executeSimple(request: Request): Pair<Int, String> = withContext(Dispatchers.IO) {
    newCall(request).execute().use { it.code to it.body.string() }
}
