// Stand-in for the account sign-in services: an OAuth device authorization server (RFC 8628, as
// the xAI account sign-in uses) and OpenRouter's PKCE key sign-in, on 127.0.0.1 only. Visiting the
// verification page approves the code; the auth page calls back at once with a code bound to the
// PKCE challenge, and the key exchange checks the verifier against it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class SignInServer : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private class Device(val userCode: String, @Volatile var approved: Boolean = false)
    private val devices = ConcurrentHashMap<String, Device>()
    private val codes = ConcurrentHashMap<String, String>()
    /** Access tokens and keys issued. */
    val issued = ConcurrentHashMap.newKeySet<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { ex.close() } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun query(s: String?): Map<String, String> = s.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(ex: HttpExchange, status: Int, body: String) {
        ex.responseHeaders.add("Content-Type", "application/json")
        val b = body.toByteArray()
        ex.sendResponseHeaders(status, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString()
        when {
            path.endsWith("/device/code") -> {
                val f = query(body)
                if (f["client_id"].isNullOrEmpty()) return send(ex, 400, """{"error":"invalid_client"}""")
                val device = UUID.randomUUID().toString()
                val user = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ".random() }.joinToString("")
                devices[device] = Device(user)
                send(ex, 200, buildJsonObject {
                    put("device_code", device); put("user_code", user)
                    put("verification_uri", "$baseUrl/device"); put("verification_uri_complete", "$baseUrl/device?user_code=$user")
                    put("expires_in", 60); put("interval", 0)
                }.toString())
            }
            path == "/device" -> {
                val user = query(ex.requestURI.rawQuery)["user_code"]
                val d = devices.values.firstOrNull { it.userCode == user } ?: return send(ex, 404, """{"error":"unknown code"}""")
                d.approved = true
                send(ex, 200, """{"approved":true}""")
            }
            path.endsWith("/token") -> {
                val f = query(body)
                val d = devices[f["device_code"]] ?: return send(ex, 400, """{"error":"invalid_grant"}""")
                if (!d.approved) return send(ex, 400, """{"error":"authorization_pending"}""")
                devices.remove(f["device_code"])
                val token = "tok-" + UUID.randomUUID()
                issued += token
                send(ex, 200, buildJsonObject { put("access_token", token); put("token_type", "Bearer"); put("expires_in", 3600) }.toString())
            }
            path == "/auth" -> {
                val q = query(ex.requestURI.rawQuery)
                val code = "code-" + UUID.randomUUID()
                codes[code] = q["code_challenge"].orEmpty()
                ex.responseHeaders.add("Location", q["callback_url"] + "?code=" + code)
                ex.sendResponseHeaders(302, -1)
                ex.close()
            }
            path.endsWith("/auth/keys") -> {
                val o = Json.parseToJsonElement(body).jsonObject
                fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
                val challenge = codes.remove(s("code")) ?: return send(ex, 403, """{"error":{"message":"unknown code"}}""")
                val digest = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(s("code_verifier").toByteArray()))
                if (digest != challenge) return send(ex, 403, """{"error":{"message":"verifier does not match"}}""")
                val key = "sk-or-" + UUID.randomUUID()
                issued += key
                send(ex, 200, buildJsonObject { put("key", key) }.toString())
            }
            else -> send(ex, 404, """{"error":"not found"}""")
        }
    }
}
