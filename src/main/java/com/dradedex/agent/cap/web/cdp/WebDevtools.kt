package com.dradedex.agent.cap.web.cdp

import android.os.ParcelFileDescriptor
import android.os.Process
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The pages' devtools link. WebView serves the devtools protocol on a local socket named
 * `webview_devtools_remote_<pid>`; [hook] opens it (through the shell helper). Over the socket this
 * speaks HTTP for the target list and a WebSocket for the protocol itself.
 */
class WebDevtools(private val hook: (String) -> ParcelFileDescriptor?) {
    /** This process's WebView devtools socket. */
    val socketName: String get() = "webview_devtools_remote_${Process.myPid()}"

    private fun open(): ParcelFileDescriptor =
        hook(socketName) ?: throw IOException("devtools socket $socketName is not reachable")

    /** GET [path] over a fresh socket; the body as JSON. */
    suspend fun http(path: String): JsonElement = withContext(Dispatchers.IO) {
        open().use { fd ->
            val input = FileInputStream(fd.fileDescriptor)
            val output = FileOutputStream(fd.fileDescriptor)
            output.write("GET $path HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".toByteArray())
            output.flush()
            val head = readHead(input)
            val status = head.first().split(' ').getOrNull(1)?.toIntOrNull()
            if (status != 200) throw IOException("devtools answered ${head.first()}")
            val length = head.firstOrNull { it.startsWith("content-length:", ignoreCase = true) }
                ?.substringAfter(':')?.trim()?.toInt() ?: throw IOException("devtools answer without length")
            val body = ByteArray(length)
            readFully(input, body)
            Json.parseToJsonElement(String(body))
        }
    }

    /** The open page targets. */
    suspend fun targets(): List<JsonObject> =
        (http("/json/list") as JsonArray).map { it.jsonObject }.filter { it["type"]?.jsonPrimitive?.content == "page" }

    /** A protocol connection to the browser endpoint (or [path], a target's socket path). */
    suspend fun connect(path: String? = null): CdpConnection = withContext(Dispatchers.IO) {
        val target = path ?: http("/json/version").jsonObject.getValue("webSocketDebuggerUrl").jsonPrimitive.content
            .let { "/" + it.substringAfter("://").substringAfter('/') }
        val fd = open()
        try {
            val input = FileInputStream(fd.fileDescriptor)
            val output = FileOutputStream(fd.fileDescriptor)
            val key = Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })
            output.write(
                ("GET $target HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                    "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray(),
            )
            output.flush()
            val head = readHead(input)
            if (head.first().split(' ').getOrNull(1) != "101") {
                fd.close()
                throw IOException("devtools refused the socket: ${head.first()}")
            }
            CdpConnection(fd, input, output)
        } catch (e: Throwable) {
            runCatching { fd.close() }
            throw e
        }
    }

    internal companion object {
        fun readHead(input: InputStream): List<String> {
            val bytes = ByteArrayOutputStream()
            var tail = 0
            while (tail != 0x0d0a0d0a) {
                val b = input.read()
                if (b < 0) throw EOFException("devtools closed the socket")
                bytes.write(b)
                tail = (tail shl 8) or b
            }
            return String(bytes.toByteArray()).split("\r\n").filter { it.isNotEmpty() }
        }

        fun readFully(input: InputStream, into: ByteArray) {
            var at = 0
            while (at < into.size) {
                val n = input.read(into, at, into.size - at)
                if (n < 0) throw EOFException("devtools closed the socket")
                at += n
            }
        }
    }
}

/** A failed protocol command. */
class CdpError(val method: String, message: String) : IOException("$method: $message")

/**
 * One devtools protocol WebSocket. [send] waits for the command's answer; [events] carries
 * every event (with its `sessionId` when it came from an attached target).
 */
class CdpConnection internal constructor(
    private val fd: ParcelFileDescriptor,
    private val input: InputStream,
    private val output: OutputStream,
) : AutoCloseable {
    private val ids = AtomicInteger()
    private val waiting = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    private val _events = MutableSharedFlow<JsonObject>(extraBufferCapacity = 256)
    val events: SharedFlow<JsonObject> get() = _events
    private val random = SecureRandom()
    @Volatile private var closed = false

    private val reader = Thread({ readLoop() }, "cdp-reader").apply { isDaemon = true; start() }

    suspend fun send(method: String, params: JsonObject = JsonObject(emptyMap()), sessionId: String? = null, timeoutMs: Long = 30_000): JsonObject {
        val id = ids.incrementAndGet()
        val answer = CompletableDeferred<JsonObject>()
        waiting[id] = answer
        val message = buildJsonObject {
            put("id", id)
            put("method", method)
            put("params", params)
            if (sessionId != null) put("sessionId", sessionId)
        }
        try {
            withContext(Dispatchers.IO) { writeFrame(message.toString().toByteArray()) }
            val reply = withTimeout(timeoutMs) { answer.await() }
            reply["error"]?.let { throw CdpError(method, it.jsonObject["message"]?.jsonPrimitive?.content ?: it.toString()) }
            return reply["result"]?.jsonObject ?: JsonObject(emptyMap())
        } finally {
            waiting.remove(id)
        }
    }

    @Synchronized
    private fun writeFrame(payload: ByteArray, opcode: Int = 1) {
        val head = ByteArrayOutputStream()
        head.write(0x80 or opcode)
        when {
            payload.size < 126 -> head.write(0x80 or payload.size)
            payload.size < 65536 -> { head.write(0x80 or 126); head.write(payload.size shr 8); head.write(payload.size and 0xff) }
            else -> { head.write(0x80 or 127); for (s in 56 downTo 0 step 8) head.write(((payload.size.toLong() shr s) and 0xff).toInt()) }
        }
        val mask = ByteArray(4).also { random.nextBytes(it) }
        head.write(mask)
        val body = ByteArray(payload.size) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() }
        output.write(head.toByteArray() + body)
        output.flush()
    }

    private fun readLoop() {
        val message = ByteArrayOutputStream()
        try {
            while (!closed) {
                val b0 = input.read()
                val b1 = input.read()
                if (b0 < 0 || b1 < 0) break
                var length = (b1 and 0x7f).toLong()
                if (length == 126L) length = ((input.read() shl 8) or input.read()).toLong()
                else if (length == 127L) { length = 0; repeat(8) { length = (length shl 8) or input.read().toLong() } }
                val mask = if (b1 and 0x80 != 0) ByteArray(4).also { WebDevtools.readFully(input, it) } else null
                val payload = ByteArray(length.toInt())
                WebDevtools.readFully(input, payload)
                if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                when (val opcode = b0 and 0x0f) {
                    8 -> break
                    9 -> writeFrame(payload, 10)
                    0, 1 -> {
                        message.write(payload)
                        if (b0 and 0x80 != 0) {
                            deliver(Json.parseToJsonElement(message.toString(Charsets.UTF_8)).jsonObject)
                            message.reset()
                        }
                    }
                    else -> if (opcode > 10) break
                }
            }
        } catch (_: IOException) {
        }
        closed = true
        val gone = IOException("devtools socket closed")
        waiting.values.forEach { it.completeExceptionally(gone) }
    }

    private fun deliver(msg: JsonObject) {
        val id = msg["id"]?.jsonPrimitive?.int
        if (id != null) waiting[id]?.complete(msg) else _events.tryEmit(msg)
    }

    val isOpen: Boolean get() = !closed

    override fun close() {
        if (!closed) {
            closed = true
            runCatching { writeFrame(ByteArray(0), 8) }
        }
        runCatching { fd.close() }
    }
}
