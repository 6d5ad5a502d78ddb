package com.dradedex.agent.core.model

/** Who a message is from in the user's eyes: the user, or Hana (the agent and its tools). */
enum class Author { User, Hana }

/** One conversation message: its wire [role], its [parts] and its [author]. */
data class Message(
    val role: Role,
    val parts: List<Part>,
    val author: Author,
) {
    /** The text parts joined. */
    val text: String get() = parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
}
