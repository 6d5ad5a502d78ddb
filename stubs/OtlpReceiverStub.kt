// Stand-in for an OTLP/HTTP trace collector (the endpoint a user sends a run's trace to).
// It listens on 127.0.0.1, takes protobuf export requests at /v1/traces, checks the configured
// auth header, refuses spans that OTLP calls invalid (empty name, trace id or span id) through
// partial success, and keeps the spans it accepted.
package stubs

import com.sun.net.httpserver.HttpServer
import io.opentelemetry.proto.collector.trace.v1.ExportTracePartialSuccess
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse
import io.opentelemetry.proto.trace.v1.Span
import java.net.InetAddress
import java.net.InetSocketAddress

class OtlpReceiverStub(
    private val authName: String? = null,
    private val authValue: String? = null,
) : AutoCloseable {
    val accepted = mutableListOf<Span>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/v1/traces") { ex ->
            val status: Int
            var body = ByteArray(0)
            if (ex.requestMethod != "POST" || ex.requestHeaders.getFirst("Content-Type") != "application/x-protobuf") {
                status = 400
            } else if (authName != null && ex.requestHeaders.getFirst(authName) != authValue) {
                status = 401
            } else {
                val request = ExportTraceServiceRequest.parseFrom(ex.requestBody.readBytes())
                val spans = request.resourceSpansList.flatMap { r -> r.scopeSpansList.flatMap { it.spansList } }
                val (good, bad) = spans.partition { it.name.isNotEmpty() && !it.traceId.isEmpty && !it.spanId.isEmpty }
                synchronized(accepted) { accepted += good }
                val response = ExportTraceServiceResponse.newBuilder()
                if (bad.isNotEmpty()) {
                    response.setPartialSuccess(
                        ExportTracePartialSuccess.newBuilder()
                            .setRejectedSpans(bad.size.toLong())
                            .setErrorMessage("${bad.size} invalid span(s)"),
                    )
                }
                body = response.build().toByteArray()
                status = 200
            }
            ex.responseHeaders.add("Content-Type", "application/x-protobuf")
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) } else ex.close()
        }
        server.start()
    }

    /** The base URL to type into the app, without the traces path. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
