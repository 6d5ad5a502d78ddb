package com.dradedex.agent.cap.phone.a11y

/** Pure bounds of a view, with size and center conveniences. */
data class BypassBounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
    /**
     * Integer division truncates: left 0, right 5 gives centerX 2.
     */
    val centerX: Int get() = (left + right) / 2
    val centerY: Int get() = (top + bottom) / 2
}
