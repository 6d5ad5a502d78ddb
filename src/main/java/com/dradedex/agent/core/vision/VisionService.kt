package com.dradedex.agent.core.vision

/** The vision model the agent consults about screenshots, with the image operations it needs. */
interface VisionService {
    val ops: ImageOps
    /** Whether the vision model's boxes are trusted without a confirming second look. */
    val groundingVerified: Boolean
    /** One answer of the vision model to [question] about [images], under the instructions [system]. */
    suspend fun ask(system: String, question: String, images: List<ByteArray>): String
}
