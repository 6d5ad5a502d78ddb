package com.dradedex.agent.cap.phone.a11y

/**
 * The screen an overlay can use: its size in pixels and the insets (system bars, cutout) on each
 * side that overlays keep clear of.
 */
data class OverlayArea(
    val width: Int,
    val height: Int,
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
) {
    val insetLeft: Int get() = left
    val insetTop: Int get() = top
    val insetRight: Int get() = right
    val insetBottom: Int get() = bottom
}
