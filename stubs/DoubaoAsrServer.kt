// Stand-in for Doubao's streaming speech recognition service (the bigmodel ASR WebSocket that
// voice/DoubaoProtocol.kt speaks). Listens on 127.0.0.1 only; the app reaches it through
// DoubaoTransport.endpoint. It checks the credential and resource headers, reads the binary
// frames (4-byte header, size, gzip payload), recognizes the PCM it is sent with ToneSpeech and
// answers each audio packet with the full text so far, the last one flagged final.
package stubs

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread

class DoubaoAsrServer(
    /** Accepted X-Api-Key; empty accepts none. */
    private val apiKey: String = "",
    /** Accepted X-Api-App-Key / X-Api-Access-Key pair; empty accepts none. */
    private val appId: String = "",
    private val accessKey: String = "",
    private val resources: Set<String> = setOf("volc.seedasr.sauc.duration", "volc.seedasr.sauc.concurrent"),
) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val endpoint: String get() = "ws://127.0.0.1:${server.localPort}/api/v3/sauc/bigmodel_async"

    /** Headers of every handshake, newest last. */
    val handshakes = java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>()

    init {
        thread(isDaemon = true, name = "doubao-asr-stand-in") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { s.use { serve(it) } }
            }
        }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        val headers = readHeaders(input)
        handshakes += headers
        val authorized = (apiKey.isNotEmpty() && headers["x-api-key"] == apiKey) ||
            (appId.isNotEmpty() && headers["x-api-app-key"] == appId && headers["x-api-access-key"] == accessKey)
        if (!authorized || headers["x-api-resource-id"] !in resources) {
            val status = if (!authorized) "401 Unauthorized" else "403 Forbidden"
            out.write("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            out.flush()
            return
        }
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((headers["sec-websocket-key"] + WS_GUID).toByteArray()),
        )
        out.write(
            ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray(),
        )
        out.flush()

        val audio = ByteArrayOutputStream()
        var started = false
        var sequence = 1
        while (true) {
            val (opcode, data) = readFrame(input) ?: return
            when (opcode) {
                0x8 -> { writeFrame(out, 0x8, ByteArray(0)); return }
                0x9 -> { writeFrame(out, 0xA, data); continue }
                0x2 -> Unit
                else -> continue
            }
            val b = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
            val headerSize = (data[0].toInt() and 0x0F) * 4
            val type = data[1].toInt() and 0xFF ushr 4
            val flags = data[1].toInt() and 0x0F
            val gzip = data[2].toInt() and 0x0F == 1
            b.position(headerSize)
            val size = b.getInt()
            val raw = ByteArray(size).also { b.get(it) }
            val payload = if (gzip) GZIPInputStream(raw.inputStream()).use { it.readBytes() } else raw
            when (type) {
                1 -> {
                    // The full client request must declare the 16 kHz 16-bit mono PCM this
                    // recognizer reads.
                    val body = payload.toString(Charsets.UTF_8).replace(" ", "")
                    started = body.contains("\"format\":\"pcm\"") && body.contains("\"rate\":16000") &&
                        body.contains("\"bits\":16") && body.contains("\"channel\":1")
                    if (!started) { writeFrame(out, 0x2, error(45000001, "unsupported audio")); return }
                }
                2 -> {
                    if (!started) { writeFrame(out, 0x2, error(45000000, "audio before request")); return }
                    audio.write(payload)
                    val last = flags and 2 != 0
                    val pcm = ByteBuffer.wrap(audio.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        .let { sb -> ShortArray(sb.remaining()).also { sb.get(it) } }
                    val text = ToneSpeech.hear(pcm)
                    sequence++
                    writeFrame(out, 0x2, result(if (last) -sequence else sequence, text))
                    if (last) { writeFrame(out, 0x8, byteArrayOf(0x03, 0xE8.toByte())); return }
                }
            }
        }
    }

    private fun result(sequence: Int, text: String): ByteArray {
        val json = """{"audio_info":{},"result":{"text":${quote(text)}}}"""
        val gz = gzip(json.toByteArray())
        return ByteBuffer.allocate(12 + gz.size).order(ByteOrder.BIG_ENDIAN)
            .put(0x11).put(((9 shl 4) or 1).toByte()).put(((1 shl 4) or 1).toByte()).put(0)
            .putInt(sequence).putInt(gz.size).put(gz).array()
    }

    private fun error(code: Int, message: String): ByteArray {
        val msg = message.toByteArray()
        return ByteBuffer.allocate(12 + msg.size).order(ByteOrder.BIG_ENDIAN)
            .put(0x11).put((15 shl 4).toByte()).put((1 shl 4).toByte()).put(0)
            .putInt(code).putInt(msg.size).put(msg).array()
    }

    override fun close() = server.close()

    private companion object {
        const val WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

        fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

        fun gzip(bytes: ByteArray): ByteArray =
            ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(bytes) } }.toByteArray()

        fun readHeaders(input: InputStream): Map<String, String> {
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) {
                val c = input.read()
                if (c < 0) break
                head.append(c.toChar())
            }
            return head.lines().drop(1).mapNotNull { line ->
                val i = line.indexOf(':')
                if (i <= 0) null else line.substring(0, i).trim().lowercase() to line.substring(i + 1).trim()
            }.toMap()
        }

        /** One client frame (always masked), or null at end of stream. */
        fun readFrame(input: DataInputStream): Pair<Int, ByteArray>? {
            val b0 = input.read()
            if (b0 < 0) return null
            val b1 = input.readUnsignedByte()
            var len = (b1 and 0x7F).toLong()
            if (len == 126L) len = input.readUnsignedShort().toLong() else if (len == 127L) len = input.readLong()
            val mask = if (b1 and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
            val data = ByteArray(len.toInt()).also { input.readFully(it) }
            if (mask != null) for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
            return (b0 and 0x0F) to data
        }

        fun writeFrame(out: OutputStream, opcode: Int, data: ByteArray) {
            out.write(0x80 or opcode)
            when {
                data.size < 126 -> out.write(data.size)
                data.size < 65_536 -> { out.write(126); out.write(data.size ushr 8); out.write(data.size and 0xFF) }
                else -> { out.write(127); out.write(ByteBuffer.allocate(8).putLong(data.size.toLong()).array()) }
            }
            out.write(data)
            out.flush()
        }
    }
}
