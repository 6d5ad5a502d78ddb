package com.dradedex.agent.core.remote

import java.net.URI
import java.net.URISyntaxException

/** A relay gateway's base address: where the phone pairs, unpairs and is reached from afar. */
data class RelayGateway(val base: String) {
    /** Pairing with a one-time code: `POST {base}/v1/pair`. */
    val pairUrl: String get() = "$base/v1/pair"

    /** Ending a pairing: `POST {base}/v1/unpair`. */
    val unpairUrl: String get() = "$base/v1/unpair"

    companion object {
        /**
         * Reads [url] as a gateway: an http or https address with a host, trimmed, without query,
         * fragment or trailing slash. Anything else throws [IllegalArgumentException].
         */
        fun parse(url: String): RelayGateway {
            val uri = try {
                URI(url.trim())
            } catch (e: URISyntaxException) {
                throw IllegalArgumentException("The gateway address is not a valid address", e)
            }
            val scheme = uri.scheme?.lowercase()
            require(scheme == "https" || scheme == "http") { "The gateway must be an http(s) address" }
            require(!uri.host.isNullOrEmpty()) { "The gateway address has no host" }
            require(uri.rawQuery == null && uri.rawFragment == null) { "The gateway address takes no query" }
            val port = if (uri.port == -1) "" else ":${uri.port}"
            return RelayGateway("$scheme://${uri.host}$port${uri.rawPath.orEmpty().trimEnd('/')}")
        }
    }
}
