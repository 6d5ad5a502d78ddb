/*
 * Holds speech credentials. getValid accepts an API key alone, or an app id plus an access key,
 * but never a mix.
 */
package com.dradedex.agent.voice

class DoubaoCredentials(
    val apiKey: String = "",
    val appId: String = "",
    val accessKey: String = ""
) {
    fun getValid(): Boolean {
        return if (apiKey.isNotBlank()) appId.isBlank() && accessKey.isBlank() else appId.isNotBlank() && accessKey.isNotBlank()
    }

    override fun toString() = "DoubaoCredentials([redacted])"
}
