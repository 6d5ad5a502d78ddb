package com.dradedex.agent.vision

import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role
import com.dradedex.agent.core.vision.ImageOps
import com.dradedex.agent.core.vision.VisionService
import java.util.Base64

/**
 * The vision model the agent consults about screenshots: one question with its pictures goes to
 * [model] as a single user message under [ask]'s instructions; the reply's text is the answer. Its
 * boxes are trusted without a second look only when the model was checked for grounding.
 */
class ModelVision(
    private val model: ChatModel,
    override val ops: ImageOps = BitmapImageOps,
) : VisionService {
    override val groundingVerified: Boolean get() = model.capabilities.groundingVerified

    override suspend fun ask(system: String, question: String, images: List<ByteArray>): String {
        val parts = images.map { Part.Image(Base64.getEncoder().encodeToString(it)) } + Part.Text(question)
        return model.complete(system, listOf(Message(Role.User, parts, Author.Hana)), emptyList()).text
    }
}
