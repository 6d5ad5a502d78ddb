// Stand-in for the remote relay gateway a phone pairs with, on 127.0.0.1 only: it issues one-time
// pairing codes, pairs a device that presents one (answering its device id, secret and the public
// MCP address callers use), and unpairs a device that presents its secret.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class RelayGatewayStandIn : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val codes = ConcurrentHashMap.newKeySet<String>()

    /** A paired device: its name as it gave it, and its secret. */
    data class Device(val name: String, val secret: String)

    /** Paired devices by id. */
    val devices = ConcurrentHashMap<String, Device>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { ex.close() } }
        server.start()
    }

    /** A new one-time pairing code, as the gateway's page would show it. */
    fun issueCode(): String = UUID.randomUUID().toString().replace("-", "").take(12).also { codes += it }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().decodeToString()
        val obj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        fun str(key: String) = (obj[key] as? JsonPrimitive)?.contentOrNull
        if (ex.requestMethod != "POST") return reply(ex, 405, error("POST only"))
        when (ex.requestURI.path) {
            "/v1/pair" -> {
                val code = str("code")
                if (code == null || !codes.remove(code)) return reply(ex, 403, error("unknown or used pairing code"))
                val id = UUID.randomUUID().toString()
                val secret = UUID.randomUUID().toString()
                devices[id] = Device(str("device") ?: "", secret)
                reply(ex, 200, buildJsonObject {
                    put("device_id", id)
                    put("secret", secret)
                    put("address", "$baseUrl/d/$id/mcp")
                }.toString())
            }
            "/v1/unpair" -> {
                val id = str("device_id") ?: return reply(ex, 400, error("device_id missing"))
                val secret = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (devices[id]?.secret != secret) return reply(ex, 401, error("not this device's secret"))
                devices.remove(id)
                reply(ex, 200, "{}")
            }
            else -> reply(ex, 404, error("no such endpoint"))
        }
    }

    private fun error(message: String) = buildJsonObject { put("error", message) }.toString()

    private fun reply(ex: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
