/*
 * Builds and parses the binary packets of a streaming speech-recognition WebSocket protocol. Each
 * outgoing packet comes from packet as a 4-byte header, a 4-byte big-endian size and a
 * gzip-compressed payload. initial sends the JSON setup, then audio sends little-endian 16-bit PCM
 * chunks, with the last chunk flagged. response validates a server packet's header and lengths,
 * throws ServiceError for error packets or failing JSON codes, unzips and parses the JSON, and
 * returns the text with a finality flag.
 */
package com.dradedex.agent.voice

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Pure Doubao bigmodel ASR packet building and validation. */
internal object DoubaoProtocol {
    const val ENDPOINT = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel_async"
    const val DURATION = "volc.seedasr.sauc.duration"
    const val CONCURRENT = "volc.seedasr.sauc.concurrent"
    val resources = setOf(DURATION, CONCURRENT)
    /**
     * At the 16,000 Hz rate set in initial, 3,200 samples is 200 ms of audio.
     */
    const val CHUNK_SAMPLES = 3_200
    /**
     * 1,048,576 bytes; caps both the received packet and its decompressed payload.
     */
    private const val MAX_PAYLOAD = 1 shl 20

    class ServiceError(val code: Long) : IOException("Doubao ASR code $code")
    data class Response(val text: String?, val last: Boolean)

    fun initial(): ByteArray {
        val body = buildJsonObject {
            put("audio", buildJsonObject {
                put("format", "pcm"); put("codec", "raw"); put("rate", 16000); put("bits", 16); put("channel", 1)
            })
            put("request", buildJsonObject {
                put("model_name", "bigmodel"); put("result_type", "full"); put("enable_itn", true); put("enable_punc", true)
            })
        }.toString().toByteArray(Charsets.UTF_8)
        /**
         * Type/flags 0x10 with serialization 1 and gzip gives header bytes 0x11 0x10 0x11 0x00.
         */
        return packet(0x10, 1, body)
    }

    fun audio(pcm: ShortArray, last: Boolean): ByteArray {
        val b = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        pcm.forEach { b.putShort(it) }
        // Flags 2 marks the final chunk; response treats the same bit as final.
        return packet(if (last) 0x22 else 0x20, 0, b.array())
    }

    private fun packet(typeFlags: Int, serialization: Int, payload: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the gzip stream before reading out the bytes, which writes its trailer;
        // reading earlier would give an incomplete stream.
        GZIPOutputStream(out).use { it.write(payload) }
        val gz = out.toByteArray()
        // Header: version/header size, message type/flags, serialization/gzip compression, reserved; then payload size.
        return ByteBuffer.allocate(8 + gz.size).order(ByteOrder.BIG_ENDIAN)
            .put(0x11).put(typeFlags.toByte()).put(((serialization shl 4) or 1).toByte()).put(0)
            .putInt(gz.size).put(gz).array()
    }

    fun response(bytes: ByteArray): Response {
        require(bytes.size in 8..MAX_PAYLOAD) { "Invalid ASR packet length" }
        val headerSize = (bytes[0].toInt() and 0x0F) * 4
        // Byte 0's high nibble is the version and its low nibble is the header length in 4-byte
        // words, so 0x11 gives a 4-byte header. The header must also leave room for the 4-byte
        // size field.
        require(bytes[0].toInt() ushr 4 == 1 && headerSize >= 4 && headerSize <= bytes.size - 4) { "Invalid ASR header" }
        val type = bytes[1].toInt() and 0xFF ushr 4
        val flags = bytes[1].toInt() and 0x0F
        val serialization = bytes[2].toInt() and 0xFF ushr 4
        val compression = bytes[2].toInt() and 0x0F
        require(type == 9 || type == 15) { "Unexpected ASR message type" }
        require(flags in 0..3) { "Unsupported ASR packet" }; require(compression in 0..1) { "Unsupported ASR packet" }
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).also { it.position(headerSize) }
        var final = false
        val error = when {
            // For an error packet the code is read as unsigned 32-bit, and 8 bytes must remain for
            // it plus the size field.
            type == 15 -> { require(b.remaining() >= 8); b.getInt().toLong() and 0xFFFF_FFFFL }
            serialization == 1 -> {
                // Flag bit 1 means a 4-byte sequence number follows; a negative sequence marks the
                // final packet.
                if (flags and 1 != 0) { require(b.remaining() >= 8); if (b.getInt() < 0) final = true }
                if (flags and 2 != 0) final = true
                null
            }
            else -> throw IllegalArgumentException("Failed requirement.")
        }
        require(b.remaining() >= 4)
        val size = b.getInt()
        // The declared size must equal the remaining bytes exactly, so truncated or padded packets
        // are rejected.
        require(size >= 0 && size == b.remaining()) { "Invalid ASR payload length" }
        // Thrown only after the length checks, so a malformed error packet fails with
        // IllegalArgumentException instead.
        error?.let { throw ServiceError(it) }
        var payload = ByteArray(size).also { b.get(it) }
        if (compression == 1) GZIPInputStream(payload.inputStream()).use { s ->
            val out = ByteArrayOutputStream(); val chunk = ByteArray(4096); var read: Int
            // Checked on each chunk so a small compressed payload cannot inflate past MAX_PAYLOAD.
            while (s.read(chunk).also { read = it } >= 0) { require(out.size() + read <= MAX_PAYLOAD) { "ASR payload too large" }; out.write(chunk, 0, read) }
            payload = out.toByteArray()
        }
        val root = Json.parseToJsonElement(payload.toString(Charsets.UTF_8)).jsonObject
        // Codes 0 and 20,000,000 count as success; any other numeric code throws.
        root["code"]?.jsonPrimitive?.longOrNull?.takeIf { it != 0L && it != 20_000_000L }?.let { throw ServiceError(it) }
        val payloadMsg = root["payload_msg"] as? JsonObject ?: root
        val result = payloadMsg["result"]
        val text = when (result) {
            is JsonObject -> result["text"]?.jsonPrimitive?.contentOrNull
            is JsonArray -> result.joinToString("") { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull.orEmpty() }
            else -> null
        }
        return Response(text, final || root["is_last_package"]?.jsonPrimitive?.booleanOrNull == true)
    }
}
