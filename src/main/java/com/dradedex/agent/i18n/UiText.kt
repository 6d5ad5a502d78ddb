package com.dradedex.agent.i18n

/** Holds the [UiTexts] used to resolve translated strings outside of a Context. */
object UiText {
    @Volatile
    var source: UiTexts? = null

    /**
     * Throws IllegalStateException if tr runs before source is assigned.
     */
    internal fun require(): UiTexts = checkNotNull(source) {
        "UiText.source is not installed"
    }
}
