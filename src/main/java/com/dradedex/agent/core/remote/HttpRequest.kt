package com.dradedex.agent.core.remote

import java.net.InetAddress

/**
 * One HTTP request as the app's local server read it: [headers] are keyed by lower-case name,
 * [remote] is the caller's address.
 */
class HttpRequest(
    val method: String,
    val path: String,
    val headers: Map<String, String>,
    val body: ByteArray,
    val remote: InetAddress,
) {
    /** The header's value, matched without regard to case; null when absent. */
    fun header(name: String): String? = headers[name.lowercase()]
}
