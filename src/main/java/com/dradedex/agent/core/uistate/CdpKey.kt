package com.dradedex.agent.core.uistate

/**
 * A key as described to CDP Input.dispatchKeyEvent, paired with its Android key code.
 */
data class CdpKey(
    val key: String,
    val code: String,
    val keyCode: Int,
    /** Text the key produces, null for keys that produce none. */
    val text: String?,
    val androidKeyCode: Int,
)
