// Stand-in for an LLM provider's speech-to-text endpoints (OpenAI-style), as the provider path
// of voice input calls them: POST {base}/audio/transcriptions (multipart with a WAV file) and
// POST {base}/chat/completions with an input_audio part. Listens on 127.0.0.1 only; the app
// reaches it through the provider's base URL. It checks the bearer key, reads the WAV it is sent
// and recognizes it with ToneSpeech.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject

class TranscriptionServer(private val key: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    /** Form fields or JSON of every accepted request, newest last. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>()

    init {
        server.createContext("/v1/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") {
            return reply(ex, 401, """{"error":{"message":"invalid api key"}}""")
        }
        val body = ex.requestBody.readBytes()
        when (ex.requestURI.path) {
            "/v1/audio/transcriptions" -> {
                val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
                    ?: return reply(ex, 400, """{"error":{"message":"multipart expected"}}""")
                val parts = multipart(body, boundary)
                val wav = parts["file"] ?: return reply(ex, 400, """{"error":{"message":"file missing"}}""")
                if ((parts["model"]?.size ?: 0) == 0) return reply(ex, 400, """{"error":{"message":"model missing"}}""")
                requests += parts.filterKeys { it != "file" }.mapValues { it.value.toString(Charsets.UTF_8) }
                reply(ex, 200, buildJsonObject { put("text", ToneSpeech.hear(pcm(wav))) }.toString())
            }
            "/v1/chat/completions" -> {
                val root = Json.parseToJsonElement(body.toString(Charsets.UTF_8)).jsonObject
                val audio = (root["messages"] as JsonArray).flatMap { (it.jsonObject["content"] as? JsonArray).orEmpty() }
                    .map { it.jsonObject }.firstOrNull { it["type"]?.jsonPrimitive?.contentOrNull == "input_audio" }
                    ?.get("input_audio")?.jsonObject?.get("data")?.jsonPrimitive?.contentOrNull
                    ?: return reply(ex, 400, """{"error":{"message":"no input_audio"}}""")
                requests += mapOf("model" to root["model"]?.jsonPrimitive?.contentOrNull.orEmpty())
                val text = ToneSpeech.hear(pcm(Base64.getDecoder().decode(audio)))
                reply(ex, 200, buildJsonObject {
                    putJsonArray("choices") {
                        addJsonObject { putJsonObject("message") { put("role", "assistant"); put("content", text) } }
                    }
                }.toString())
            }
            else -> reply(ex, 404, """{"error":{"message":"no such route"}}""")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    private companion object {
        /** Field name to raw bytes. */
        fun multipart(body: ByteArray, boundary: String): Map<String, ByteArray> {
            val text = String(body, Charsets.ISO_8859_1)
            return text.split("--$boundary").mapNotNull { part ->
                val split = part.indexOf("\r\n\r\n")
                if (split < 0) return@mapNotNull null
                val name = Regex("name=\"([^\"]+)\"").find(part.substring(0, split))?.groupValues?.get(1) ?: return@mapNotNull null
                name to part.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            }.toMap()
        }

        /** The samples of a 16-bit PCM WAV file. */
        fun pcm(wav: ByteArray): ShortArray {
            val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
            var at = 12
            while (at + 8 <= wav.size) {
                val id = String(wav, at, 4, Charsets.US_ASCII)
                val size = b.getInt(at + 4)
                if (id == "data") {
                    val sb = ByteBuffer.wrap(wav, at + 8, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    return ShortArray(sb.remaining()).also { sb.get(it) }
                }
                at += 8 + size
            }
            return ShortArray(0)
        }
    }
}
