package com.dradedex.agent.capsule

/**
 * The actions contract the card speaks through — every affordance on a card is one method here. The card
 * model carries data; these actions travel alongside it, not inside it.
 */
interface CardActions {
    fun send()
    fun collapse()
    /**
     * Run actions take the run's key explicitly, since the card data and these actions travel
     * separately; send and collapse act on the card itself.
     */
    fun stop(runKey: String)
    fun resume(runKey: String)
    fun takeOver(runKey: String)
    /**
     * requestKey names one pending request within the run.
     */
    fun approve(runKey: String, requestKey: Int)
    fun decline(runKey: String, requestKey: Int)
    fun answer(runKey: String, text: String)
    /** Open the text input. */
    fun openInput()
    /** Capture the screen into the card. */
    fun captureScreen()
    /** Drop the captured screen. */
    fun dropScreen()
    /** Turn zoom on or off. */
    fun zoom(on: Boolean)

    /** Open the chat for [conversationId]. */
    fun openHana(conversationId: String)

    /** Close the kept page; does nothing unless overridden. */
    fun closeKeptPage() {}

    /** Load earlier content. */
    fun loadEarlier()

    /** Put [text] into the draft. */
    fun draft(text: String)

    /** Choose between a fresh chat and continuing the last one. */
    fun freshChat(fresh: Boolean)
}
