package com.dradedex.agent.voice

import com.dradedex.agent.settings.Provider
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Turns a recording into text through a provider's OpenAI-style API, with the [http] client and
 * [headers] the provider's other calls use.
 */
class Transcriber(
    private val http: OkHttpClient,
    private val headers: Map<String, String>,
) {
    /** How a model takes audio. */
    enum class Method {
        /** `POST {base}/audio/transcriptions` with the audio as a WAV file. */
        Transcriptions,

        /** `POST {base}/chat/completions` with the audio as an `input_audio` part. */
        ChatAudio;

        companion object {
            private val transcriptionNames = listOf("whisper", "transcribe", "asr", "stt", "sensevoice", "paraformer")

            /** Dedicated speech-to-text models take files; other audio-capable models take chat. */
            fun of(model: String): Method =
                if (transcriptionNames.any { model.contains(it, ignoreCase = true) }) Transcriptions else ChatAudio
        }
    }

    /** The provider answered with an error status. */
    class Failed(val code: Int, detail: String) : Exception("HTTP $code${if (detail.isBlank()) "" else ": $detail"}")

    /** [iso] is the spoken language (ISO 639-1) when known. */
    suspend fun transcribe(
        provider: Provider,
        key: String?,
        model: String,
        method: Method,
        pcm: ShortArray,
        iso: String?,
    ): String = withContext(Dispatchers.IO) {
        val wav = Wav.encode(pcm)
        val base = provider.baseUrl.trimEnd('/')
        val request = when (method) {
            Method.Transcriptions -> Request.Builder()
                .url("$base/audio/transcriptions")
                .post(
                    MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("model", model)
                        .apply { if (iso != null) addFormDataPart("language", iso) }
                        .addFormDataPart("response_format", "json")
                        .addFormDataPart("file", "speech.wav", wav.toRequestBody(WAV))
                        .build(),
                )
            Method.ChatAudio -> Request.Builder()
                .url("$base/chat/completions")
                .post(chatBody(model, wav, iso).toString().toRequestBody(JSON))
        }.apply {
            headers.forEach { (k, v) -> header(k, v) }
            if (!key.isNullOrBlank()) header("Authorization", "Bearer $key")
        }.build()
        http.newCall(request).execute().use { response ->
            val body = response.body.string()
            if (!response.isSuccessful) throw Failed(response.code, errorMessage(body))
            val root = runCatching { Json.parseToJsonElement(body).jsonObject }
                .getOrElse { throw IOException("unreadable transcription reply", it) }
            when (method) {
                Method.Transcriptions -> root["text"]?.jsonPrimitive?.contentOrNull
                Method.ChatAudio -> (root["choices"] as? JsonArray)?.firstOrNull()?.jsonObject
                    ?.get("message")?.jsonObject?.get("content")?.jsonPrimitive?.contentOrNull
            } ?: throw IOException("transcription reply without text")
        }
    }

    private fun chatBody(model: String, wav: ByteArray, iso: String?): JsonObject = buildJsonObject {
        put("model", model)
        putJsonArray("messages") {
            addJsonObject {
                put("role", "user")
                putJsonArray("content") {
                    addJsonObject {
                        put("type", "text")
                        put("text", "Transcribe this audio verbatim${if (iso != null) " (language: $iso)" else ""}. Reply with the transcript only.")
                    }
                    addJsonObject {
                        put("type", "input_audio")
                        putJsonObject("input_audio") {
                            put("data", Base64.getEncoder().encodeToString(wav))
                            put("format", "wav")
                        }
                    }
                }
            }
        }
    }

    private fun errorMessage(body: String): String =
        runCatching {
            val root = Json.parseToJsonElement(body).jsonObject
            (root["error"] as? JsonObject)?.get("message")?.jsonPrimitive?.contentOrNull
                ?: root["message"]?.jsonPrimitive?.contentOrNull
        }.getOrNull() ?: body.take(200)

    private companion object {
        val WAV = "audio/wav".toMediaType()
        val JSON = "application/json".toMediaType()
    }
}
