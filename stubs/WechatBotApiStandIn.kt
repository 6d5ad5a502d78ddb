// Stand-in for the WeChat bot API (the bot HTTP endpoints under /ilink/bot/), on 127.0.0.1 only:
// a login QR code and its status (a test "scans" it for an owner), the getupdates long-poll over
// the messages users send, and sendmessage, which keeps every message it is given. Account calls
// must carry the bearer token the confirmed login issued.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class WechatBotApiStandIn(private val pollMs: Long = 500) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val lock = Object()

    /** Login QR codes by key: null while unscanned, else the owner who confirmed it. */
    private val logins = ConcurrentHashMap<String, String>()
    private val pendingLogins = ConcurrentHashMap.newKeySet<String>()

    /** Tokens issued, with the owner each belongs to. */
    val tokens = ConcurrentHashMap<String, String>()

    /** Messages users sent to the bot, in order; the updates cursor is an index into this list. */
    val inbound = CopyOnWriteArrayList<JsonObject>()

    /** Message bodies the bot was asked to send (the `msg` object of each sendmessage). */
    val sent = CopyOnWriteArrayList<JsonObject>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/ilink/bot/") { ex -> runCatching { handle(ex) }.onFailure { ex.close() } }
        server.start()
    }

    /** The phone's owner scans the QR code [qrcode] and confirms; later status polls carry the account. */
    fun scan(qrcode: String, ownerId: String) {
        require(qrcode in pendingLogins) { "no such QR code" }
        logins[qrcode] = ownerId
        synchronized(lock) { lock.notifyAll() }
    }

    /** User [from] sends [text] to the bot. */
    fun userSends(from: String, text: String) {
        synchronized(lock) {
            val n = inbound.size
            inbound += buildJsonObject {
                put("message_id", "m$n")
                put("from_user_id", from)
                put("to_user_id", "bot")
                put("message_type", 1)
                put("context_token", "ctx-$from-$n")
                putJsonArray("item_list") {
                    add(buildJsonObject { put("type", 1); put("text_item", buildJsonObject { put("text", text) }) })
                }
            }
            lock.notifyAll()
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/ilink/bot/")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when (path) {
            "get_bot_qrcode" -> {
                val key = UUID.randomUUID().toString()
                pendingLogins += key
                reply(ex, 200, buildJsonObject {
                    put("ret", 0)
                    put("qrcode", key)
                    put("qrcode_content", "$baseUrl/qr/$key")
                })
            }
            "get_qrcode_status" -> {
                val key = query["qrcode"].orEmpty()
                if (key !in pendingLogins) return reply(ex, 200, buildJsonObject { put("ret", 0); put("status", "expired") })
                // Held open a while, as a long-poll, until the code is scanned.
                val deadline = System.currentTimeMillis() + pollMs
                synchronized(lock) {
                    while (logins[key] == null && System.currentTimeMillis() < deadline) lock.wait(pollMs)
                }
                val owner = logins[key] ?: return reply(ex, 200, buildJsonObject { put("ret", 0); put("status", "wait") })
                pendingLogins -= key
                logins.remove(key)
                val token = UUID.randomUUID().toString()
                tokens[token] = owner
                reply(ex, 200, buildJsonObject {
                    put("ret", 0)
                    put("status", "confirmed")
                    put("token", token)
                    put("baseurl", baseUrl)
                    put("ilink_bot_id", "bot-$owner")
                    put("ilink_user_id", owner)
                })
            }
            "getupdates", "sendmessage" -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (ex.requestMethod != "POST") return reply(ex, 405, JsonObject(emptyMap()))
                if (token == null || !tokens.containsKey(token)) return reply(ex, 401, JsonObject(emptyMap()))
                val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
                if (path == "sendmessage") {
                    sent += body["msg"]!!.jsonObject
                    return reply(ex, 200, buildJsonObject { put("ret", 0) })
                }
                val from = (body["cursor"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0
                val deadline = System.currentTimeMillis() + pollMs
                synchronized(lock) {
                    while (inbound.size <= from && System.currentTimeMillis() < deadline) lock.wait(pollMs)
                }
                val batch = inbound.drop(from)
                reply(ex, 200, buildJsonObject {
                    put("ret", 0)
                    put("msgs", buildJsonArray { batch.forEach { add(it) } })
                    put("cursor", (from + batch.size).toString())
                })
            }
            else -> reply(ex, 404, buildJsonObject { put("ret", -1); put("errmsg", "no such endpoint") })
        }
    }

    private fun reply(ex: HttpExchange, status: Int, obj: JsonObject) {
        val bytes = obj.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
