package com.dradedex.agent.core.uistate

/** A modifier key with its bit in CDP Input.dispatchKeyEvent's `modifiers` mask. */
enum class KeyModifier(val cdpBit: Int) { Alt(1), Control(2), Meta(4), Shift(8) }

/** A key pressed with [modifiers] held, e.g. ctrl+shift+a. */
data class KeyCombo(val modifiers: List<KeyModifier>, val key: CdpKey) {
    /** The CDP `modifiers` mask of this combo. */
    val cdpModifiers: Int get() = modifiers.fold(0) { m, k -> m or k.cdpBit }
}
