package com.dradedex.agent.core.trace

import java.io.IOException
import kotlinx.serialization.Serializable
import okio.ByteString.Companion.encodeUtf8

/**
 * One block of a captured request body: the block at [path] stored under [digest], or a marker
 * part (no digest) where capture stopped. [truncated] with [reason] when the block was cut.
 */
@Serializable
data class BodyPart(
    val path: String,
    val digest: String?,
    val truncated: Boolean,
    val reason: String?,
)

/** One block of a request as captured: its [path] in the request, its [text], and why it was cut. */
data class RequestBlock(
    val path: String,
    val text: String,
    val truncation: String? = null,
) {
    /** SHA-256 of the text, as hex: equal blocks are stored once. */
    val digest: String by lazy { text.encodeUtf8().sha256().hex() }
}

/** A model reply's text as captured, and why it was cut if it was. */
data class CapturedReply(
    val text: String,
    val truncation: String? = null,
)

/** The trace archive is out of its disk budget; [block] is the block that did not fit. */
class TraceDiskFull(val block: String?) : IOException("trace storage limit reached" + (block?.let { " at $it" } ?: ""))
