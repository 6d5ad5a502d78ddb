package com.dradedex.agent.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/**
 * Restart block for PipWindow. It captures the arguments of the original call so only that call
 * reruns on recomposition.
 */
internal class PipWindowRestart(
    private val ui: com.dradedex.agent.ui.PipUi,
    private val bitmap: android.graphics.Bitmap?,
    private val webContent: Boolean,
    private val reduceMotion: Boolean,
    private val maxWidth: Float,
    private val maxHeight: Float,
    private val topInset: Float,
    private val bottomInset: Float,
    private val onExpand: () -> Unit,
    private val onCollapse: () -> Unit,
    private val onAttention: () -> Unit,
    private val onClose: () -> Unit,
    private val pipInput: com.dradedex.agent.cap.phone.display.PipInput?,
    private val effectiveTouchEnabled: Boolean,
    private val state: TeleportTakeoverState,
    private val onUserTouch: () -> Unit,
    private val audioAmplitude: Float,
    private val mascotEmotionId: String,
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$changed2`: Int
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // Arguments are positional, so their order must match PipWindow's parameter list. The stored
    // change bitmasks are adjusted by updateChangedFlags first.
    PipWindow(
        ui,
        bitmap,
        webContent,
        reduceMotion,
        maxWidth,
        maxHeight,
        topInset,
        bottomInset,
        onExpand,
        onCollapse,
        onAttention,
        onClose,
        pipInput,
        effectiveTouchEnabled,
        state,
        onUserTouch,
        audioAmplitude,
        mascotEmotionId,
        p1,
        updateChangedFlags(`$changed`),
        updateChangedFlags(`$changed1`),
        updateChangedFlags(`$changed2`),
    )
  }
}
