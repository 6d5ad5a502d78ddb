package com.dradedex.agent.core.oauth

import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A device authorization (RFC 8628) the user completes on a web page by entering [userCode]. */
data class DeviceChallenge(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    /** The page with the code already filled in, when the server gives one. */
    val verificationUriComplete: String?,
    val expiresAtMs: Long,
    val intervalMs: Long,
) {
    val openUrl: String get() = verificationUriComplete ?: verificationUri
}

/** What a sign-in gives: the token requests are made with. */
data class OAuthTokens(val accessToken: String, val refreshToken: String?, val expiresAtMs: Long?)

/** Why a sign-in failed, in words for the user, with the server's code. */
class OAuthException(val code: String, message: String) : IOException(message)

private val json = Json { ignoreUnknownKeys = true }

private fun OkHttpClient.postForm(url: String, form: Map<String, String>): Pair<Int, JsonObject> {
    val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
    newCall(Request.Builder().url(url).post(body).header("Accept", "application/json").build()).execute().use { r ->
        val text = r.body.string()
        val o = runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse { JsonObject(emptyMap()) }
        return r.code to o
    }
}

private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull

/** The device code flow against [deviceUrl] and [tokenUrl] for [clientId]. */
class DeviceCodeFlow(
    private val http: OkHttpClient,
    private val deviceUrl: String,
    private val tokenUrl: String,
    private val clientId: String,
    private val scope: String,
    private val now: () -> Long = System::currentTimeMillis,
) {
    suspend fun start(): DeviceChallenge = withContext(Dispatchers.IO) {
        val (status, o) = http.postForm(deviceUrl, mapOf("client_id" to clientId, "scope" to scope))
        if (status !in 200..299) throw OAuthException(o.str("error") ?: "http_$status", o.str("error_description") ?: "device authorization failed ($status)")
        DeviceChallenge(
            deviceCode = o.str("device_code") ?: throw OAuthException("bad_response", "no device_code"),
            userCode = o.str("user_code") ?: throw OAuthException("bad_response", "no user_code"),
            verificationUri = o.str("verification_uri") ?: throw OAuthException("bad_response", "no verification_uri"),
            verificationUriComplete = o.str("verification_uri_complete"),
            expiresAtMs = now() + (o.str("expires_in")?.toLongOrNull() ?: 600) * 1000,
            intervalMs = (o.str("interval")?.toLongOrNull() ?: 5) * 1000,
        )
    }

    /** Polls until the user approved (tokens), denied, or the code expired (both [OAuthException]). */
    suspend fun await(challenge: DeviceChallenge): OAuthTokens {
        var interval = challenge.intervalMs
        while (true) {
            if (now() >= challenge.expiresAtMs) throw OAuthException("expired_token", "the code expired")
            val (status, o) = withContext(Dispatchers.IO) {
                http.postForm(tokenUrl, mapOf(
                    "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                    "device_code" to challenge.deviceCode,
                    "client_id" to clientId,
                ))
            }
            if (status in 200..299) return tokens(o, now())
            when (val error = o.str("error")) {
                "authorization_pending" -> Unit
                // RFC 8628: slow down adds five seconds to the interval for good.
                "slow_down" -> interval += 5_000
                else -> throw OAuthException(error ?: "http_$status", o.str("error_description") ?: "sign-in failed ($status)")
            }
            delay(interval)
        }
    }

    companion object {
        fun tokens(o: JsonObject, nowMs: Long) = OAuthTokens(
            accessToken = o.str("access_token") ?: throw OAuthException("bad_response", "no access_token"),
            refreshToken = o.str("refresh_token"),
            expiresAtMs = o.str("expires_in")?.toLongOrNull()?.let { nowMs + it * 1000 },
        )
    }
}

/** A PKCE pair (RFC 7636, S256). */
data class Pkce(val verifier: String, val challenge: String) {
    companion object {
        fun create(random: SecureRandom = SecureRandom()): Pkce {
            val bytes = ByteArray(32).also(random::nextBytes)
            val verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
            return Pkce(verifier, of(verifier))
        }

        fun of(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
    }
}

/**
 * OpenRouter's key sign-in: the user approves on [authUrl]'s page, which calls back with a code;
 * the code and the PKCE verifier buy an API key at `[apiBase]/auth/keys`.
 */
class OpenRouterKeyFlow(
    private val http: OkHttpClient,
    private val siteBase: String,
    private val apiBase: String,
) {
    fun authUrl(callbackUrl: String, pkce: Pkce): String =
        "${siteBase.trimEnd('/')}/auth?callback_url=${java.net.URLEncoder.encode(callbackUrl, "UTF-8")}" +
            "&code_challenge=${pkce.challenge}&code_challenge_method=S256"

    suspend fun exchange(code: String, pkce: Pkce): String = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("code", code); put("code_verifier", pkce.verifier); put("code_challenge_method", "S256")
        }.toString().toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url("${apiBase.trimEnd('/')}/auth/keys").post(body).build()).execute().use { r ->
            val o = runCatching { json.parseToJsonElement(r.body.string()).jsonObject }.getOrElse { JsonObject(emptyMap()) }
            if (!r.isSuccessful) throw OAuthException("http_${r.code}", (o["error"] as? JsonObject)?.str("message") ?: o.str("error") ?: "key exchange failed (${r.code})")
            o.str("key") ?: throw OAuthException("bad_response", "no key")
        }
    }
}
