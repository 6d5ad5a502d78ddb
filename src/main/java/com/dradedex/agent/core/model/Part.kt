package com.dradedex.agent.core.model

/** One piece of a [Message]: text, an image, the model's thinking, a tool call or a tool's result. */
sealed interface Part {
    data class Text(val text: String) : Part

    /** A screenshot or picture, base64 of its PNG (or JPEG) bytes. */
    data class Image(val pngBase64: String, val mime: String = "image/png", val screenshotId: Int? = null) : Part

    /**
     * The model's reasoning. [opaque] is the provider's marker ([SignedThinking]) that lets the
     * block be sent back to the endpoint that issued it.
     */
    data class Thinking(val text: String, val opaque: String? = null) : Part

    /** A call of tool [name] with JSON [argsJson]; [opaque] carries provider data (e.g. a signature). */
    data class ToolCall(
        val id: String,
        val name: String,
        val argsJson: String,
        val opaque: String? = null,
    ) : Part

    /** The result of the call [callId]; [reads] are the observations the result carries. */
    data class ToolResult(
        val callId: String,
        val content: String,
        val error: Boolean = false,
        val reads: List<ReadTag> = emptyList(),
    ) : Part
}

/** One observation a tool result read: its id and the form it was read in (a name of the observation forms). */
data class ReadTag(val obsId: Int, val form: String)
