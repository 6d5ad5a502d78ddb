package com.dradedex.agent.cap.phone.a11y

import android.graphics.Rect
import android.view.Choreographer
import android.view.View
import android.view.WindowManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A live overlay window backed by [frame] and its layout [params]. Once closed,
 * every call is a no-op.
 */
class OverlayWindow(
    private val host: OverlayHost,
    private val frame: OverlayFrame,
    private val params: WindowManager.LayoutParams,
    private val owners: OverlayOwners,
) {
    var isOpen: Boolean = true
        private set

    val width: Int get() = frame.width
    val height: Int get() = frame.height

    /** Re-position. No-op if geometry is unchanged. */
    fun place(placement: OverlayPlacement) {
        if (!isOpen) return
        // Skipping unchanged geometry avoids a needless layout update.
        if (params.gravity == placement.gravity &&
            params.x == placement.x && params.y == placement.y
        ) {
            return
        }
        params.place(placement)
        update()
    }

    /**
     * Turns on drag for this overlay through [drag].
     * [handle] (window-local) makes only that area draggable; `null` = anywhere.
     */
    fun draggable(drag: OverlayDrag, handle: Rect? = null) {
        if (!isOpen) return
        frame.drag = drag
        // Copied so later changes to the caller's Rect do not move the handle.
        frame.handle = handle?.let { Rect(it) }
    }

    /** Turns on press-and-hold for this overlay, armed after [holdMs]; null turns it off. */
    fun holdable(hold: OverlayHold?, holdMs: Long = 400L) {
        if (!isOpen) return
        frame.setHold(hold, holdMs)
    }

    /** Fill the screen vs. hug the content; the frame is only shown when full. */
    fun setFullScreen(full: Boolean) {
        if (!isOpen) return
        frame.visibility = if (full) View.VISIBLE else View.GONE
        val target = if (full) {
            WindowManager.LayoutParams.MATCH_PARENT
        } else {
            WindowManager.LayoutParams.WRAP_CONTENT
        }
        // The size is unchanged but the visibility may have changed, so the layout is still
        // pushed.
        if (params.width == target && params.height == target) {
            update()
            return
        }
        params.width = target
        params.height = target
        update()
    }

    /** Show/hide without tearing down the view tree. */
    fun setVisible(visible: Boolean) {
        if (!isOpen) return
        frame.visibility = if (visible) View.VISIBLE else View.GONE
        update()
    }

    /** When not touchable, touches pass through the window to what lies below. */
    fun setTouchable(touchable: Boolean) {
        if (!isOpen) return
        val flags = if (touchable) {
            params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
        } else {
            params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        }
        if (flags == params.flags) return
        params.flags = flags
        update()
    }

    /** On-screen rect of this window's frame. */
    val boundsOnScreen: Rect
        get() {
            if (!isOpen) return Rect()
            val loc = IntArray(2)
            frame.getLocationOnScreen(loc)
            // Before layout the frame reports 0, so params are used. MATCH_PARENT (-1) and
            // WRAP_CONTENT (-2) coerce to 0, giving an empty rect at the frame's location.
            val w = frame.width.takeIf { it > 0 } ?: params.width.coerceAtLeast(0)
            val h = frame.height.takeIf { it > 0 } ?: params.height.coerceAtLeast(0)
            return Rect(loc[0], loc[1], loc[0] + w, loc[1] + h)
        }

    /**
     * Makes the window untouchable and nearly transparent until the returned
     * handle is closed, which restores the previous flags and alpha if the
     * window is still open.
     */
    fun untrustedTouchShield(): AutoCloseable {
        if (!isOpen) return AutoCloseable { }
        // Restoring writes back this snapshot, undoing any flag or alpha change made while the
        // shield was up.
        val oldFlags = params.flags
        val oldAlpha = params.alpha
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        params.alpha = 0.05f
        update()
        return AutoCloseable {
            if (!isOpen) return@AutoCloseable
            params.flags = oldFlags
            params.alpha = oldAlpha
            update()
        }
    }

    /** Sets the frame's Back handler. */
    fun onBack(onBack: () -> Unit) {
        if (!isOpen) return
        frame.onBack = onBack
    }

    /** Sets the frame's touch handler. */
    fun onTouch(onTouch: () -> Unit) {
        if (!isOpen) return
        frame.onTouch = onTouch
    }

    /** Sets the frame's resize handler. */
    fun onResize(onResize: () -> Unit) {
        if (!isOpen) return
        frame.onResize = onResize
    }

    /**
     * Give/remove keyboard focus. A nonfocusable window never receives IME
     * input. When focusable, the soft input is shown without adjusting the
     * window.
     */
    fun setFocusable(focusable: Boolean) {
        if (!isOpen) return
        val flags = if (focusable) {
            params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
        } else {
            params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        }
        // softInputMode is only rewritten when focusability actually changes.
        if (flags == params.flags) return
        params.flags = flags
        params.softInputMode = if (focusable) {
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        } else {
            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
        }
        update()
    }

    /**
     * Hide ONLY the surface content for the span of [block], leaving the window
     * mounted. Before running [block] it waits for the hidden frame to be
     * committed (at most [GONE_WAIT_MS]) and then for [GONE_FRAMES] more frames.
     */
    suspend fun <T> hiddenWhile(block: suspend () -> T): T {
        val child = frame.getChildAt(0)
        if (!isOpen || child == null) return block()
        // INVISIBLE rather than GONE keeps the child's layout space, so the window size does not
        // change while hidden.
        child.visibility = View.INVISIBLE
        return try {
            // A commit that never arrives within GONE_WAIT_MS yields null and is ignored, so block
            // still runs.
            withTimeoutOrNull(GONE_WAIT_MS) {
                suspendCancellableCoroutine<Unit> { continuation ->
                    frame.viewTreeObserver.registerFrameCommitCallback {
                        // Resume only while active, since the callback can still fire after the
                        // timeout has cancelled the wait.
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                    frame.invalidate()
                }
            }
            // Extra Choreographer frames give the hidden content time to reach the screen after
            // the commit.
            repeat(GONE_FRAMES) {
                suspendCancellableCoroutine<Unit> { continuation ->
                    Choreographer.getInstance().postFrameCallback {
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                }
            }
            block()
        } finally {
            // A window closed during block is not touched again.
            if (isOpen) child.visibility = View.VISIBLE
        }
    }

    fun close() {
        if (!isOpen) return
        // Cleared before teardown so any call made during release or removal returns early.
        isOpen = false
        frame.release()
        host.forget(this)
        // Removal may fail if the view is already detached; teardown still continues to
        // owners.destroy().
        runCatching { host.wm().removeViewImmediate(frame) }
        owners.destroy()
    }

    private fun update() {
        // Any failure closes the window, so after this returns isOpen may be false.
        runCatching { host.wm().updateViewLayout(frame, params) }
            .onFailure {
                // the layout can no longer be updated; this window is finished
                close()
            }
    }

    private companion object {
        const val GONE_WAIT_MS = 300L
        const val GONE_FRAMES = 2
    }
}
