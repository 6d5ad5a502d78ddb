/*
 * Renders runtime device state as plain text and adds it to the end of a chat history, so the
 * latest user turn carries it. toUserMessagePartText builds the text, and attachToLastUserMessage
 * places it.
 */
package com.dradedex.agent.core.prompt

import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role
import kotlinx.serialization.Serializable

@Serializable
data class DynamicSuffixBlock(
    val nowMs: Long,
    val localTimeStr: String,
    val currentPlace: String? = null,
    val batteryLevel: Int? = null,
    val networkType: String? = null,
    val screenDiff: String? = null,
    val extraRuntimeState: Map<String, String> = emptyMap(),
) {
    fun toUserMessagePartText(): Part.Text {
        val lines = mutableListOf<String>()
        lines += "[Runtime Dynamic Suffix]"
        lines += "Local time: $localTimeStr"
        lines += "Timestamp: $nowMs"
        // Null optional fields add no line at all, so absent state leaves no empty label.
        currentPlace?.let { lines += "Current place: $it" }
        batteryLevel?.let { lines += "Battery: $it%" }
        networkType?.let { lines += "Network: $it" }
        screenDiff?.let { lines += "Screen diff: $it" }
        // Extra entries follow the fixed fields, in the map's iteration order.
        extraRuntimeState.forEach { (key, value) -> lines += "$key: $value" }
        return Part.Text(lines.joinToString(separator = "\n"))
    }

    /**
     * Works on a copy, so the caller's list is left unchanged.
     */
    fun attachToLastUserMessage(history: List<Message>): List<Message> {
        val suffix = toUserMessagePartText()
        if (history.isEmpty()) {
            return listOf(Message(Role.User, listOf(suffix), Author.Hana))
        }
        val mutable = history.toMutableList()
        val last = mutable.last()
        // A trailing user message gains the suffix as an extra part; otherwise a history of three
        // messages grows to four.
        if (last.role == Role.User) {
            mutable[mutable.lastIndex] = last.copy(parts = last.parts + suffix)
        } else {
            mutable += Message(Role.User, listOf(suffix), Author.Hana)
        }
        return mutable
    }
}
