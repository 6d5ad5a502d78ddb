/*
 * Renders the expanded pip window inside an animated-visibility slot, turning the surrounding box
 * constraints into pixel size limits and reading the current teleport takeover state while
 * composing. Every other input goes straight through to PipWindow, and the only value built here
 * is a touch callback that notifies the coordinator.
 */
package com.dradedex.agent.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dradedex.agent.cap.phone.display.PipInput

internal class AgentPipWindowContent(
    private val ui: PipUi,
    private val bitmap: Bitmap?,
    private val webContent: Boolean,
    private val reduceMotion: Boolean,
    private val boxScope: BoxWithConstraintsScope,
    private val topInset: Float,
    private val bottomInset: Float,
    private val onExpand: Function0<Unit>,
    private val onCollapse: Function0<Unit>,
    private val onAttention: Function0<Unit>,
    private val onClose: Function0<Unit>,
    private val pipInput: PipInput?,
    private val effectiveTouchEnabled: Boolean,
    private val coordinator: PipTeleportCoordinator,
    private val audioAmplitude: Float,
    private val mascotEmotionId: String,
    private val teleportState: State<TeleportTakeoverState>,
) {
    @Composable
    operator fun invoke(AnimatedVisibility: AnimatedVisibilityScope) {
        // Because it is remembered against the coordinator, the lambda keeps one instance across
        // recompositions and is rebuilt only when a different coordinator arrives.
        val onUserTouch: () -> Unit = remember(coordinator) { { coordinator.onUserTouchInjected() } }
        // Reading teleportState.value here subscribes this composition, so a takeover change
        // recomposes the window; an unbounded box passes Int.MAX_VALUE as its limit.
        PipWindow(ui, bitmap, webContent, reduceMotion, boxScope.constraints.maxWidth.toFloat(), boxScope.constraints.maxHeight.toFloat(), topInset, bottomInset, onExpand, onCollapse, onAttention, onClose, pipInput, effectiveTouchEnabled, teleportState.value, onUserTouch, audioAmplitude, mascotEmotionId)
    }
}
