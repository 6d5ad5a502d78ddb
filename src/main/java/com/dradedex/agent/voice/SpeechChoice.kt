package com.dradedex.agent.voice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The speech engine the user picked for voice input. [Auto] lets the resolver use the system
 * recognizer; [Off] turns voice input off.
 */
@Serializable
sealed interface SpeechChoice {
    @Serializable @SerialName("auto")
    data object Auto : SpeechChoice

    @Serializable @SerialName("system")
    data object System : SpeechChoice

    @Serializable @SerialName("off")
    data object Off : SpeechChoice

    /** Doubao streaming recognition under the given resource id (see [DoubaoProtocol.resources]). */
    @Serializable @SerialName("doubao")
    data class Doubao(val resourceId: String = DoubaoProtocol.DURATION) : SpeechChoice

    /** A stored provider's transcription [model]. */
    @Serializable @SerialName("provider")
    data class Provider(val providerId: String, val model: String) : SpeechChoice
}
