package com.dradedex.agent.mcp

/**
 * How a remote MCP server's access token is had: a [staticBearerToken], or an OAuth 2.1 grant
 * (authorization code with PKCE, refresh token, or client credentials) at a configured
 * [tokenEndpoint] or one found from [protectedResourceMetadataUrl].
 */
data class McpOAuth2Config(
    val staticBearerToken: String? = null,
    val tokenEndpoint: String? = null,
    val protectedResourceMetadataUrl: String? = null,
    val clientId: String? = null,
    val clientSecret: String? = null,
    val scope: String? = null,
    val resource: String? = null,
    val authorizationCode: String? = null,
    val redirectUri: String? = null,
    val codeVerifier: String? = null,
    val refreshToken: String? = null,
) {
    /** Whether a grant can fetch tokens: an authorization code, a refresh token or client credentials. */
    val hasDynamicGrant: Boolean
        get() = !authorizationCode.isNullOrBlank() || !refreshToken.isNullOrBlank() ||
            (!clientId.isNullOrBlank() && !clientSecret.isNullOrBlank())
}
