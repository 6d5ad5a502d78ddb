package com.dradedex.agent.core.uistate

/**
 * One element of a screen read: its ref, short role, name, center in pixels, bounds on the
 * 0..1000 scale of the screen, resource id and interaction flags. [hint] says the name is the
 * placeholder an editable shows; [secret] marks a password field.
 */
data class UiElement(
    val ref: String,
    val role: String,
    val name: String,
    val centerX: Int,
    val centerY: Int,
    val bounds: List<Int>,
    val resourceId: String? = null,
    val clickable: Boolean = false,
    val editable: Boolean = false,
    val scrollable: Boolean = false,
    val hint: Boolean = false,
    val focused: Boolean = false,
    val secret: Boolean = false,
    val placeholder: String? = null,
    val search: Boolean = false,
    val states: Set<String> = emptySet(),
) {
    /** Whether the element tells the model something: a name, or it can be typed into or scrolled. */
    val meaningful: Boolean get() = name.isNotBlank() || editable || scrollable
}
