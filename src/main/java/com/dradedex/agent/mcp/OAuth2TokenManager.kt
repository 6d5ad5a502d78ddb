package com.dradedex.agent.mcp

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OAuth 2.1 token manager for remote MCP servers.
 *
 * - an authorization code is used at most once; consumed codes are not reused
 * - a `refresh_token` from earlier responses is preferred for later token requests
 * - the token endpoint is configured, or discovered through the resource metadata
 *   and then the authorization server metadata
 * - a static `Authorization: Bearer` token is used directly when no dynamic grant
 *   exists, and as a final fallback when no token endpoint can be found
 */
class OAuth2TokenManager(
    private val http: OkHttpClient,
    private val configProvider: () -> McpOAuth2Config,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : McpTokenProvider {

    private val mutex = Mutex()
    private var cachedToken: String? = null
    private var expiresAtMs: Long = 0L
    private var currentRefreshToken: String? = null

    /** Token endpoint found through metadata discovery. */
    private var discoveredTokenEndpoint: String? = null
    /** Tracks which PKCE code we've already consumed so we don't reuse it. */
    private var consumedAuthCode: String? = null

    /** Config seen on the last call; a change resets the cached state. */
    private var lastConfig: McpOAuth2Config? = null

    /** Set by [invalidate]; the cached state is cleared under the lock on next access. */
    private val pendingInvalidation = AtomicBoolean(false)

    private fun applyPendingInvalidation() {
        if (pendingInvalidation.getAndSet(false)) {
            cachedToken = null
            expiresAtMs = 0L
            discoveredTokenEndpoint = null
        }
    }

    override suspend fun getAccessToken(forceRefresh: Boolean): String? = mutex.withLock {
        val cfg = configProvider()
        applyPendingInvalidation()

        if (cfg != lastConfig) {
            cachedToken = null
            expiresAtMs = 0L
            currentRefreshToken = cfg.refreshToken
            discoveredTokenEndpoint = null
            consumedAuthCode = null
            lastConfig = cfg
        }

        if (!forceRefresh && !cachedToken.isNullOrBlank()) {
            if (expiresAtMs == 0L || clock() + EXPIRY_SKEW_MS < expiresAtMs) {
                return cachedToken
            }
        }

        // 1) Static bearer fast-path only when no semantic OAuth grant exists.
        if (!forceRefresh &&
            !cfg.staticBearerToken.isNullOrBlank() &&
            !cfg.hasDynamicGrant
        ) {
            cachedToken = cfg.staticBearerToken
            expiresAtMs = 0L
            return cachedToken
        }

        // 2) Resolve the token endpoint: configured, previously discovered, or discovered now.
        var tokenEndpoint = cfg.tokenEndpoint?.takeIf { it.isNotBlank() }
            ?: discoveredTokenEndpoint
            ?: cfg.protectedResourceMetadataUrl?.takeIf { it.isNotBlank() }
                ?.let { url ->
                val discovered = discoverTokenEndpoint(url)
                if (discovered != null) {
                    discoveredTokenEndpoint = discovered
                }
                discovered
            }

        if (tokenEndpoint.isNullOrBlank()) {
            // Final fallback: the static bearer token, without caching it.
            return cfg.staticBearerToken?.takeIf { it.isNotBlank() }
        }

        // 3) Execute grant.
        val resp = requestToken(tokenEndpoint, cfg)
        cachedToken = resp.accessToken
        expiresAtMs = resp.expiresInSec?.takeIf { it > 0L }?.let { clock() + it * 1_000L } ?: 0L
        if (!resp.refreshToken.isNullOrBlank()) {
            currentRefreshToken = resp.refreshToken
        }
        cachedToken
    }

    fun invalidate() {
        pendingInvalidation.set(true)
    }

    /** Rediscovers the token endpoint from the `resource_metadata` of a `WWW-Authenticate` header. */
    suspend fun updateResourceMetadataHint(wwwAuthenticate: String?) {
        val metaUrl = extractResourceMetadataUrl(wwwAuthenticate) ?: return
        mutex.withLock {
            applyPendingInvalidation()
            discoveredTokenEndpoint = discoverTokenEndpoint(metaUrl)
        }
    }

    // ───── Token request primitives ─────

    private suspend fun requestToken(tokenEndpoint: String, cfg: McpOAuth2Config): TokenResponse {
        val form = FormBody.Builder()
        // Prefer the refresh_token grant when one is available.
        val refreshToken = currentRefreshToken?.takeIf { it.isNotBlank() }
        val authCode = cfg.authorizationCode?.takeIf { it.isNotBlank() && it != consumedAuthCode }

        when {
            refreshToken != null -> {
                form.add("grant_type", "refresh_token")
                form.add("refresh_token", refreshToken)
            }
            authCode != null -> {
                form.add("grant_type", "authorization_code")
                form.add("code", authCode)
                cfg.redirectUri?.takeIf { it.isNotBlank() }?.let { form.add("redirect_uri", it) }
                cfg.codeVerifier?.takeIf { it.isNotBlank() }?.let { form.add("code_verifier", it) }
                consumedAuthCode = authCode
            }
            else -> {
                form.add("grant_type", "client_credentials")
            }
        }
        cfg.clientId?.takeIf { it.isNotBlank() }?.let { form.add("client_id", it) }
        cfg.clientSecret?.takeIf { it.isNotBlank() }?.let { form.add("client_secret", it) }
        cfg.scope?.takeIf { it.isNotBlank() }?.let { form.add("scope", it) }
        cfg.resource?.takeIf { it.isNotBlank() }?.let { form.add("resource", it) }

        val request = Request.Builder()
            .url(tokenEndpoint)
            .header("Accept", "application/json")
            .post(form.build())
            .build()
        val (status, body) = executeSimple(http, request)
        if (status !in 200..299) {
            throw McpHttpException(status, "OAuth 2.1 token request failed: HTTP $status ${body.take(200)}")
        }
        val element = runCatching {
            json.parseToJsonElement(body).jsonObject
        }.getOrNull() ?: throw McpHttpException(status, "Invalid OAuth 2.1 token response")
        val accessToken = (element["access_token"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: throw McpHttpException(status, "Missing access_token in OAuth 2.1 response")
        val expiresInSec = (element["expires_in"] as? JsonPrimitive)
            ?.longOrNull
        val refreshTokenOut = (element["refresh_token"] as? JsonPrimitive)
            ?.contentOrNull
        return TokenResponse(accessToken, expiresInSec, refreshTokenOut)
    }

    /** Fetches the token endpoint from the Protected Resource Metadata JSON. */
    private suspend fun discoverTokenEndpoint(resourceMetadataUrl: String): String? {
        // Step 1: resource metadata may embed token_endpoint directly.
        val (status, body) = runCatching {
            val req = Request.Builder()
                .url(resourceMetadataUrl)
                .header("Accept", "application/json")
                .get()
                .build()
            executeSimple(http, req)
        }.getOrNull() ?: return null
        if (status !in 200..299) return null
        val element = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return null
        (element["token_endpoint"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            ?.let { return it }
        // Step 2: read the first authorization_servers entry and fetch its metadata.
        val authServers = element["authorization_servers"] as? JsonArray ?: return null
        val firstServer = (authServers.firstOrNull() as? JsonPrimitive)
            ?.contentOrNull ?: return null
        // Fetch the authorization server metadata.
        val metaUrl = "${firstServer.trimEnd('/')}/.well-known/oauth-authorization-server"
        val (s2, body2) = runCatching {
            val req = Request.Builder()
                .url(metaUrl)
                .header("Accept", "application/json")
                .get()
                .build()
            executeSimple(http, req)
        }.getOrNull() ?: return null
        if (s2 !in 200..299) return null
        val element2 = runCatching { json.parseToJsonElement(body2).jsonObject }.getOrNull() ?: return null
        return (element2["token_endpoint"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    }

    // ───── Token response ─────

    private data class TokenResponse(
        val accessToken: String,
        val expiresInSec: Long?,
        val refreshToken: String?,
    )

    companion object {
        private const val EXPIRY_SKEW_MS: Long = 30_000L
        private val json = Json { ignoreUnknownKeys = true }

        fun extractResourceMetadataUrl(wwwAuthenticate: String?): String? {
            if (wwwAuthenticate.isNullOrBlank()) return null
            return RESOURCE_META_REGEX.find(wwwAuthenticate)?.groupValues?.getOrNull(1)
        }
        private val RESOURCE_META_REGEX =
            Regex("""resource_metadata\s*=\s*"([^"]+)"""")
    }
}
