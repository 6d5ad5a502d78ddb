package com.dradedex.agent.cap.phone.a11y

/** Drag of an overlay window; offsets are in pixels from where the finger went down. */
interface OverlayDrag {
    fun start()
    fun move(dx: Float, dy: Float)
    fun end(dx: Float, dy: Float)
}

/** Press-and-hold on an overlay window, in raw screen coordinates once the hold is armed. */
interface OverlayHold {
    fun start(rawX: Float, rawY: Float)
    fun move(rawX: Float, rawY: Float)
    fun end(rawX: Float, rawY: Float)

    /** The gesture ended without a lift (a cancel or the window going away). */
    fun cancel()
}
