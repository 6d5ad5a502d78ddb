/*
 * Calls a bot HTTP API through OkHttp in two modes. The two login calls need no account and go to
 * the default host. Account calls post JSON to the account's own base URL with token headers.
 * Every request passes through execute, which blocks on the call, decodes the reply with the
 * shared lenient Json, and raises exceptions for HTTP failures, empty bodies and nonzero ret
 * codes.
 */
package com.dradedex.agent.core.wechat

import java.io.IOException
import java.util.Base64
import kotlin.random.Random

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class WechatApi(
    private val client: OkHttpClient,
    private val channelVersion: String,
    private val defaultBaseUrl: String = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL,
) {
    companion object {
        /** The setting that points login calls at another bot API host (a test's stand-in). */
        const val BASE_URL_PROPERTY = "hana.wechat.url"
    }

    fun startLogin(): WechatQrStart {
        val url = endpoint(defaultBaseUrl, "get_bot_qrcode").newBuilder()
            .addQueryParameter("bot_type", "3").build()
        // Posts an empty body without token headers, since no account exists yet.
        return execute(Request.Builder().url(url).headers(headers()).post(ByteArray(0).toRequestBody()).build(), WechatQrStart.serializer())
    }

    fun pollLogin(qrcode: String): WechatQrStatus {
        val url = endpoint(defaultBaseUrl, "get_qrcode_status").newBuilder()
            .addQueryParameter("qrcode", qrcode).build()
        return execute(Request.Builder().url(url).headers(headers()).get().build(), WechatQrStatus.serializer())
    }

    // The cursor and channel version go in the body. The reply is a WechatUpdates, so execute
    // checks its ret.
    fun updates(account: WechatAccount, cursor: String): WechatUpdates =
        post(account, "getupdates", UpdatesRequest(cursor, WechatBaseInfo(channelVersion)), UpdatesRequest.serializer(), WechatUpdates.serializer())

    fun sendText(
        account: WechatAccount,
        peerId: String,
        clientId: String,
        text: String,
        contextToken: String?,
    ) {
        // fromUserId stays empty and the single item carries the text. A null contextToken is left
        // out of the JSON because explicitNulls is off.
        val message = WechatMessage(
            fromUserId = "",
            toUserId = peerId,
            clientId = clientId,
            messageType = 2,
            messageState = 2,
            contextToken = contextToken,
            itemList = listOf(WechatItem(type = 1, textItem = WechatText(text))),
        )
        // The reply is parsed as WechatQrStart only so that execute checks its ret, and the result
        // is discarded.
        post(account, "sendmessage", SendRequest(message, WechatBaseInfo(channelVersion)), SendRequest.serializer(), WechatQrStart.serializer())
    }

    private inline fun <T, R> post(
        account: WechatAccount,
        path: String,
        body: T,
        bodySerializer: SerializationStrategy<T>,
        responseSerializer: DeserializationStrategy<R>,
    ): R {
        val request = Request.Builder()
            .url(endpoint(account.baseUrl, path))
            .headers(headers(account.token))
            .post(json.encodeToString(bodySerializer, body).toRequestBody(jsonBody))
            .build()
        return execute(request, responseSerializer)
    }

    private fun <T> execute(request: Request, serializer: DeserializationStrategy<T>): T {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw WechatHttpException(response.code)
            if (body.isBlank()) throw IOException("WeChat returned an empty response")
            val parsed = json.decodeFromString(serializer, body)
            // Only these three reply types expose ret, so any other type counts as success.
            val (ret, errMsg) = when (parsed) {
                is WechatQrStart -> parsed.ret to parsed.errmsg
                is WechatQrStatus -> parsed.ret to parsed.errmsg
                is WechatUpdates -> parsed.ret to parsed.errmsg
                else -> 0 to null
            }
            // A nonzero ret without errmsg gets a generic message; for example, ret -14 gives
            // "WeChat API error -14".
            if (ret != 0) throw WechatApiException(ret, errMsg ?: "WeChat API error $ret")
            return parsed
        }
    }

    private fun endpoint(base: String, path: String): HttpUrl =
        base.trimEnd('/').toHttpUrl().newBuilder().addPathSegments("ilink/bot/$path").build()

    // Without a token, only the app id and version headers are sent. With a token, bearer auth and
    // a fresh random UIN are added.
    private fun headers(token: String? = null) = Headers.Builder().apply {
        add("iLink-App-Id", "bot")
        add("iLink-App-ClientVersion", encodeVersion(channelVersion))
        if (token != null) {
            add("AuthorizationType", "ilink_bot_token")
            add("Authorization", "Bearer $token")
            add("X-WECHAT-UIN", randomUin())
        }
    }.build()

    // Keeps up to 8 digits of the version and writes them as an 8-digit hex number.
    private fun encodeVersion(version: String): String {
        // For "1.2.3" the digits give 123, printed as 0000007b. No digits falls back to 1, giving
        // 00000001. Eight digits always fit in an Int.
        val parts = version.filter { it.isDigit() }.take(8)
        return "%08x".format((parts.ifEmpty { "1" }).toLong().toInt())
    }

    // Four random bytes encode to eight Base64 characters, regenerated for each request.
    private fun randomUin(): String =
        Base64.getEncoder().encodeToString(Random.nextBytes(4))
}

private const val DEFAULT_BASE_URL = "https://ilinkai.weixin.qq.com"

private val json = Json {
    // Unknown keys in replies are skipped instead of failing decoding.
    ignoreUnknownKeys = true
    explicitNulls = false
}

private val jsonBody = "application/json; charset=utf-8".toMediaType()
