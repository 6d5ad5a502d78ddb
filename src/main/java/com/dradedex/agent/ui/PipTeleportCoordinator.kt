/*
 * Tracks a temporary takeover in which touch input is allowed even when the setting disables it,
 * holding the session in one observable state flow. teleportForTakeover opens or refreshes a
 * session and records a coarse frame signature as its anchor; onUserTouchInjected marks a touch;
 * onFrame and onFrameHash compare new signatures with the anchor. The session ends by itself once
 * the screen differs from the anchor after a touch, or through restore, and the touch and frame
 * handlers ignore calls while no session is active.
 */
package com.dradedex.agent.ui

import android.graphics.Bitmap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PipTeleportCoordinator {
    private val _state = MutableStateFlow(TeleportTakeoverState())
    val state: StateFlow<TeleportTakeoverState> = _state.asStateFlow()

    fun teleportForTakeover(reason: String, message: String = "", currentFrame: Bitmap? = null): TeleportTakeoverState {
        val existing = _state.value
        val signature = computeFrameSignature(currentFrame)
        // A repeat call for the same active reason keeps the session, so an earlier touch and the
        // anchor are not lost; a session that ended on its own is opened afresh.
        if (existing.active && existing.reason == reason && !existing.autoRestored) {
            val updated = when {
                // Fills in the anchor only if the session began without a frame; a blank message
                // keeps the old one.
                existing.anchorFrameHash == 0 && signature != 0 -> existing.copy(
                    message = if (message.isBlank()) existing.message else message,
                    anchorFrameHash = signature,
                    lastFrameHash = signature,
                )
                message.isNotBlank() && existing.message != message -> existing.copy(message = message)
                else -> existing
            }
            _state.value = updated
            return updated
        }
        // A new reason starts over: touch is exempted and userInteracted is cleared, so an earlier
        // touch cannot end this session.
        val next = TeleportTakeoverState(
            active = true,
            reason = reason,
            message = message,
            touchExempted = true,
            userInteracted = false,
            anchorFrameHash = signature,
            lastFrameHash = signature,
            autoRestored = false,
        )
        _state.value = next
        return next
    }

    fun isEffectiveTouchEnabled(settingEnabled: Boolean): Boolean {
        val state = _state.value
        // The exemption counts only while a session is active; an automatic end also clears
        // touchExempted.
        return settingEnabled || (state.active && state.touchExempted)
    }

    fun onUserTouchInjected() {
        val current = _state.value
        if (!current.active) return
        if (!current.userInteracted) {
            _state.value = current.copy(userInteracted = true)
        }
    }

    fun onFrame(bitmap: Bitmap?): Boolean = onFrameHash(computeFrameSignature(bitmap))

    /** Returns true when the takeover ended on its own because the screen changed after user interaction. */
    fun onFrameHash(frameHash: Int): Boolean {
        val current = _state.value
        if (!current.active) return false
        // 0 means no usable frame, so a missing bitmap neither anchors nor ends the session.
        if (frameHash == 0) return false
        // The session opened without a frame, so the first real frame becomes the anchor.
        if (current.anchorFrameHash == 0) {
            _state.value = current.copy(anchorFrameHash = frameHash, lastFrameHash = frameHash)
            return false
        }
        // Needs both a touch and a frame unlike the anchor; a change before any touch only updates
        // lastFrameHash, and the comparison is against the anchor, not the last frame.
        if (current.userInteracted && frameHash != current.anchorFrameHash) {
            _state.value = current.copy(
                active = false,
                touchExempted = false,
                autoRestored = true,
                lastFrameHash = frameHash,
            )
            return true
        }
        _state.value = current.copy(lastFrameHash = frameHash)
        return false
    }

    fun onTakeoverResolved() = restore(false)

    fun restore(autoRestored: Boolean = false) {
        // Replaces the whole state, keeping only the given autoRestored flag.
        _state.value = TeleportTakeoverState(autoRestored = autoRestored)
    }

    companion object {
        private val ELIGIBLE_KEYWORDS = listOf(
            "captcha",
            "slider",
            "2fa",
            "otp",
            "mfa",
            "verify",
            "verification",
            "login",
            "auth",
            "验证码",
            "滑块",
            "二次验证",
            "短信验证",
            "安全验证",
            "人脸",
            "人机",
        )

        fun isTeleportEligibleReason(reason: String?): Boolean {
            if (reason.isNullOrBlank()) return false
            val normalized = reason.lowercase()
            // Case-insensitive substring match: "Login required" lowercases to "login required",
            // which contains "login".
            return ELIGIBLE_KEYWORDS.any { normalized.contains(it) }
        }

        /** Coarse luminance hash over a 4x4 sample grid; 0 means no usable frame. */
        fun computeFrameSignature(bitmap: Bitmap?): Int {
            if (bitmap == null) return 0
            val width = runCatching { bitmap.width }.getOrDefault(0)
            val height = runCatching { bitmap.height }.getOrDefault(0)
            if (width <= 0 || height <= 0) return 0
            val sampleCols = 4
            val sampleRows = 4
            return runCatching {
                var hash = 17
                repeat(sampleRows) { row ->
                    val y = (((row + 0.5f) * height / sampleRows).toInt()).coerceIn(0, height - 1)
                    repeat(sampleCols) { col ->
                        val x = (((col + 0.5f) * width / sampleCols).toInt()).coerceIn(0, width - 1)
                        val pixel = bitmap.getPixel(x, y)
                        val luminance =
                            (((pixel shr 16) and 0xFF) * 30 +
                                ((pixel shr 8) and 0xFF) * 59 +
                                (pixel and 0xFF) * 11) / 100
                        // Luminance weights red, green and blue by 30/59/11, then shr 4 keeps 16
                        // levels, so a white pixel adds 15 and changes within one level leave the
                        // hash unchanged.
                        hash = 31 * hash + (luminance shr 4)
                    }
                }
                // 0 is reserved for no usable frame, so a real hash of 0 becomes 1.
                if (hash == 0) 1 else hash
            }.getOrDefault(0)
        }
    }
}
