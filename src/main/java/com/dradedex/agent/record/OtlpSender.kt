package com.dradedex.agent.record

import com.dradedex.agent.core.trace.TraceArchive
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Sends a stored trace to an OTLP/HTTP collector as protobuf. */
object OtlpSender {
    private const val TRACES_PATH = "v1/traces"
    private val PROTOBUF = "application/x-protobuf".toMediaType()
    private val TOKEN = Regex("""[!#$%&'*+.^_`|~0-9A-Za-z-]+""")

    /**
     * The collector's traces URL for what the user typed: http or https only; a bare host gets
     * the standard `/v1/traces` path. Null when it is not such a URL.
     */
    fun endpoint(url: String): HttpUrl? {
        val parsed = url.trim().toHttpUrlOrNull() ?: return null
        if (parsed.encodedPath != "/") return parsed
        return parsed.newBuilder().encodedPath("/$TRACES_PATH").build()
    }

    /**
     * Whether the auth header may be sent: with a value, the name must be a valid header name
     * and the value must hold no control characters; with no value, no header is sent.
     */
    fun validHeader(name: String, value: String): Boolean {
        if (value.isEmpty()) return true
        return TOKEN.matches(name) && value.none { it.code < 0x20 && it != '\t' || it.code == 0x7f }
    }

    suspend fun send(
        archive: TraceArchive,
        endpoint: HttpUrl,
        authName: String,
        authValue: String,
        client: OkHttpClient = OkHttpClient(),
    ): OtlpReceipt = withContext(Dispatchers.IO) {
        require(validHeader(authName, authValue)) { "invalid auth header" }
        // The stored trace is an OTLP TracesData, which has the wire form of an export request.
        val body = ByteArrayOutputStream().also { archive.save(it, false) }.toByteArray()
        val request = Request.Builder().url(endpoint).post(body.toRequestBody(PROTOBUF))
            .apply { if (authValue.isNotEmpty()) header(authName, authValue) }
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext OtlpReceipt.HttpError(response.code)
            val bytes = response.body.bytes()
            val partial = runCatching { ExportTraceServiceResponse.parseFrom(bytes) }.getOrNull()
                ?.takeIf { it.hasPartialSuccess() }?.partialSuccess
            when {
                partial == null -> OtlpReceipt.Accepted
                partial.rejectedSpans > 0 -> OtlpReceipt.Rejected(partial.rejectedSpans, partial.errorMessage.ifEmpty { null })
                partial.errorMessage.isNotEmpty() -> OtlpReceipt.AcceptedWithWarning
                else -> OtlpReceipt.Accepted
            }
        }
    }
}
