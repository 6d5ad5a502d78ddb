package com.dradedex.agent.core.uistate

/** What state a screen is in, as phone_diagnose reports it. */
enum class ScreenState(val wire: String) {
    NORMAL("normal"),
    BLANK("blank"),
    LOADING("loading"),
    PROTECTED("protected"),
    NEEDS_HUMAN("needs_human"),
}

/**
 * A port's check of its screen: the [state], the app in front, the [cause] of a blank screen
 * ("no window", "unreadable window") and why a human is needed ([takeoverReason]).
 */
data class ScreenCheck(
    val state: ScreenState,
    val currentApp: String?,
    val cause: String? = null,
    val takeoverReason: String? = null,
) {
    val needsHuman: Boolean get() = state == ScreenState.NEEDS_HUMAN
}

/** The keys the press_key tools accept, by the name the model uses. */
object PressKeys {
    val BY_NAME: Map<String, KeyCombo> = linkedMapOf(
        "enter" to combo("Enter"),
        "tab" to combo("Tab"),
        "backspace" to combo("Backspace"),
        "delete" to combo("Delete"),
        "escape" to combo("Escape"),
        "space" to combo("Space"),
        "up" to combo("ArrowUp"),
        "down" to combo("ArrowDown"),
        "left" to combo("ArrowLeft"),
        "right" to combo("ArrowRight"),
        "home" to combo("Home"),
        "end" to combo("End"),
        "page_up" to combo("PageUp"),
        "page_down" to combo("PageDown"),
    )

    private fun combo(name: String) = KeyCombo(emptyList(), CdpKeys.named(name)!!)
}
