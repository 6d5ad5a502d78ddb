package com.dradedex.agent.capsule

/** The content a card is showing. Exactly one shape at a time. */
sealed interface CardContent {
    /** A turn in flight, listed as its steps. */
    data class Working(val steps: List<String>) : CardContent

    /** A turn that has an outcome of [kind]. */
    data class Result(val kind: CapsuleKind) : CardContent

    /** The agent asked a question, with the options to choose from. */
    data class Question(val prompt: String, val options: List<String>) : CardContent

    /** A held run: why it is held, and whether it can be resumed. */
    data class Held(val why: String, val resumable: Boolean) : CardContent

    /** A request waiting on the user's confirmation; [key] identifies the request. */
    data class Confirm(val title: String, val body: String, val key: Int) : CardContent

    /** The agent needs something only the user can supply; [canTakeOver] tells whether taking over is offered. */
    data class Takeover(
        val need: String,
        val body: String,
        val queueLine: String?,
        val canTakeOver: Boolean,
    ) : CardContent
}
