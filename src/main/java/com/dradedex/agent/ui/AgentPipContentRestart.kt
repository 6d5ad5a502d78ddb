package com.dradedex.agent.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/**
 * Restart block for AgentPipContent. It holds every argument of one call so Compose can rerun just
 * that call when state it read changes.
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
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$changed2`: Int
) : Function2<Composer, Int, Unit> {
  /**
   * p2 is unused. The call is rebuilt only from the captured fields.
   */
  override fun invoke(p1: Composer, p2: Int) {
    // Each stored change bitmask passes through updateChangedFlags before reuse, because it
    // describes the original call rather than this restart.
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
        `$composer` = p1,
        `$changed` = updateChangedFlags(`$changed`),
        `$changed1` = updateChangedFlags(`$changed1`),
        `$changed2` = updateChangedFlags(`$changed2`),
    )
  }
}
