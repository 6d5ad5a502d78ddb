package com.dradedex.agent.settings

import com.dradedex.agent.core.oauth.DeviceCodeFlow
import com.dradedex.agent.core.oauth.OpenRouterKeyFlow
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import okhttp3.OkHttpClient

/**
 * Where the account sign-ins go. Each address can be pointed elsewhere by its system property
 * (tests point them at the sign-in stand-in).
 */
object AccountEndpoints {
    const val XAI_AUTH_PROPERTY = "hana.xai.auth.url"
    const val XAI_API_PROPERTY = "hana.xai.api.url"
    const val CHATGPT_AUTH_PROPERTY = "hana.chatgpt.auth.url"
    const val CHATGPT_API_PROPERTY = "hana.chatgpt.api.url"
    const val OPENROUTER_SITE_PROPERTY = "hana.openrouter.site.url"
    const val OPENROUTER_API_PROPERTY = "hana.openrouter.api.url"

    private fun prop(name: String, default: String) = System.getProperty(name)?.takeIf { it.isNotBlank() } ?: default

    val xaiApi: String get() = prop(XAI_API_PROPERTY, "https://api.x.ai/v1")
    val chatGptApi: String get() = prop(CHATGPT_API_PROPERTY, "https://chatgpt.com/backend-api/codex")
    val openRouterApi: String get() = prop(OPENROUTER_API_PROPERTY, "https://openrouter.ai/api/v1")

    fun xai(http: OkHttpClient): DeviceCodeFlow = prop(XAI_AUTH_PROPERTY, "https://auth.x.ai").let {
        DeviceCodeFlow(http, "$it/oauth2/device/code", "$it/oauth2/token", "hana", "api")
    }

    fun chatGpt(http: OkHttpClient): DeviceCodeFlow = prop(CHATGPT_AUTH_PROPERTY, "https://auth.openai.com").let {
        DeviceCodeFlow(http, "$it/oauth2/device/code", "$it/oauth2/token", "hana", "openid offline_access")
    }

    fun openRouter(http: OkHttpClient): OpenRouterKeyFlow =
        OpenRouterKeyFlow(http, prop(OPENROUTER_SITE_PROPERTY, "https://openrouter.ai"), openRouterApi)
}

/**
 * One OAuth callback on 127.0.0.1: [url] is handed to the sign-in page, [await] takes the one
 * request that comes back, answers it with the page [reply] renders (null: success, else the
 * failure) and returns its `code`.
 */
class LoopbackCallback : AutoCloseable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    val url: String = "http://127.0.0.1:${server.localPort}/callback"

    suspend fun await(reply: (String?) -> String): String = runInterruptible(Dispatchers.IO) {
        server.accept().use { socket ->
            val line = socket.getInputStream().bufferedReader().readLine().orEmpty()
            val query = line.split(' ').getOrNull(1)?.substringAfter('?', "").orEmpty()
            val params = query.split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val code = params["code"]
            val failure = if (code == null) params["error"] ?: "no code" else null
            val body = reply(failure).toByteArray()
            socket.getOutputStream().apply {
                write("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
                write(body)
                flush()
            }
            code ?: throw com.dradedex.agent.core.oauth.OAuthException("callback", failure.orEmpty())
        }
    }

    override fun close() = server.close()
}
