/*
 * Captures one complete set of PipWindow arguments, including pixel size limits and an
 * already-read takeover state, so the same window call can be repeated later by invoking this
 * object.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.Composable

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
) {
  /**
   * The takeover state is held as a plain value rather than a State, so this call does not
   * subscribe to later changes, and fresh values need a new instance.
   */
  @Composable
  operator fun invoke() {
    // Arguments are positional, so their order must match PipWindow's parameter list.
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
    )
  }
}
