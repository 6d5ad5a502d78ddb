/*
 * Holds every argument of one AgentPipContent call as fields, so that exact call can be replayed
 * later through invoke; the class keeps no state of its own beyond these values.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.Composable

/**
 * Each field maps by name onto one AgentPipContent parameter, so a new parameter there must be
 * added here both as a field and in the call.
 */
internal class AgentPipContentRestart(
    private val ui: com.dradedex.agent.ui.PipUi,
    private val bitmap: android.graphics.Bitmap?,
    private val webContent: Boolean,
    private val reduceMotion: Boolean,
    private val maxWidth: Float,
    private val maxHeight: Float,
    private val onExpand: () -> Unit,
    private val onCollapse: () -> Unit,
    private val onAttention: () -> Unit,
    private val onClose: () -> Unit,
    private val onUserTouch: () -> Unit,
    private val pipInput: com.dradedex.agent.cap.phone.display.PipInput?,
    private val effectiveTouchEnabled: Boolean,
    private val mascotEmotionId: String,
    private val coordinator: com.dradedex.agent.ui.PipTeleportCoordinator,
    private val audioAmplitude: Float,
    private val fallbackEmotionId: String,
) {
  /**
   * The call is rebuilt only from the captured fields.
   */
  @Composable
  operator fun invoke() {
    // Named arguments keep this call correct even if field order differs from the callee's, which
    // matters because the five callbacks share one type and the two emotion ids are both strings.
    AgentPipContent(
        ui = ui,
        bitmap = bitmap,
        webContent = webContent,
        reduceMotion = reduceMotion,
        maxWidth = maxWidth,
        maxHeight = maxHeight,
        onExpand = onExpand,
        onCollapse = onCollapse,
        onAttention = onAttention,
        onClose = onClose,
        onUserTouch = onUserTouch,
        pipInput = pipInput,
        effectiveTouchEnabled = effectiveTouchEnabled,
        mascotEmotionId = mascotEmotionId,
        coordinator = coordinator,
        audioAmplitude = audioAmplitude,
        fallbackEmotionId = fallbackEmotionId,
    )
  }
}
