package com.dradedex.agent.core.run

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Something a run sends to its user over a channel; [id] makes repeated sends idempotent. */
@Serializable
sealed class Delivery {
    abstract val id: String
    abstract val threadId: String
    abstract val text: String

    /** A question the run waits on. */
    @Serializable
    @SerialName("ask")
    data class Ask(
        override val id: String,
        override val threadId: String,
        override val text: String,
        val askId: String? = null,
    ) : Delivery()

    /** The run's result; [body] is the line shown with it. */
    @Serializable
    @SerialName("result")
    data class Result(
        override val id: String,
        override val threadId: String,
        override val text: String,
        val success: Boolean,
        val body: String? = null,
    ) : Delivery()

    /** A notice about the run (interrupted, failed to deliver ...). */
    @Serializable
    @SerialName("notice")
    data class Notice(
        override val id: String,
        override val threadId: String,
        override val text: String,
    ) : Delivery()

    /** A progress line while the run works. */
    @Serializable
    @SerialName("progress")
    data class Progress(
        override val id: String,
        override val threadId: String,
        override val text: String,
    ) : Delivery()
}
