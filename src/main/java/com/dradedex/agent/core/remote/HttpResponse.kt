package com.dradedex.agent.core.remote

/** One HTTP answer of the app's local server. [contentType] is null for an empty body. */
class HttpResponse(
    val status: Int,
    val body: ByteArray,
    val contentType: String?,
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        /** A status with no body (202 for an acknowledged notification, 204 ...). */
        fun empty(status: Int): HttpResponse = HttpResponse(status, ByteArray(0), null)

        /** A JSON body with [status] and any extra [headers]. */
        fun json(status: Int, body: String, headers: Map<String, String> = emptyMap()): HttpResponse =
            HttpResponse(status, body.toByteArray(Charsets.UTF_8), "application/json", headers)
    }
}
