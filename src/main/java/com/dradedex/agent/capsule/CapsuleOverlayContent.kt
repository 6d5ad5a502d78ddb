/*
 * Builds the capsule overlay by passing CapsuleContent the snapshot in shown plus controller
 * state, and turning taps into controller methods or TaskService calls for the shown run.
 * Callbacks are wrapped in remember so recomposition reuses the same lambda until a key changes.
 * Callbacks that read shown.runKey are keyed on shown, so a new snapshot yields a lambda bound to
 * the new run. The teleport State is read during composition, forcing the expanded state while a
 * teleport is active.
 */
package com.dradedex.agent.capsule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.task.TaskService
import com.dradedex.agent.ui.TeleportTakeoverState

/**
 * The overlay's content for the live capsule, wired to the controller's actions.
 */
class CapsuleOverlayContent(
    private val controller: CapsuleController,
    private val note: CapsuleNote?,
    private val shown: CapsuleView.Shown,
    private val talking: Boolean,
    private val isPaused: Boolean,
    private val teleport: State<TeleportTakeoverState>,
) {
    @Composable
    operator fun invoke() {
        // Method references are remembered per controller, so recomposition does not hand
        // CapsuleContent new function instances.
        val onTapCapsule = remember(controller) { controller::tapCapsule }
        val onSendScreen = remember(controller) { controller::sendScreen }
        // Label precedence: a note that opensHana wins, then an Idle capsule shows TALK, otherwise
        // EXPAND. Flipping sides is disabled (null) when HandedOver, and talk is offered only when
        // canTalk(). The talk label switches to send only when talking without touch: talking with
        // byTouch false shows capsule_voice_send, while byTouch true keeps the talk label and sets
        // voiceSpeaking.
        CapsuleContent(
            s = shown,
            onTapCapsule = onTapCapsule,
            onStop = remember(shown, controller) {
                {
                    // With no run attached (null runKey) the stop tap does nothing.
                    val runKey = shown.runKey
                    if (runKey != null) TaskService.cancel(controller.context, runKey)
                }
            },
            onHandBack = remember(shown, controller) {
                {
                    val runKey = shown.runKey
                    // Hands control of the shown run back through TaskService; this does nothing
                    // without a run key.
                    if (runKey != null) TaskService.handBack(controller.context, runKey = runKey)
                }
            },
            side = controller.dock.side,
            expandIcon = if (note != null && note.opensHana) tr(R.string.capsule_voice_open) else if (shown.kind == CapsuleKind.Idle) CapsuleCopy.TALK else CapsuleCopy.EXPAND,
            onFlip = if (shown.kind == CapsuleKind.HandedOver) null else remember(controller) { controller::swapSide },
            orbAlpha = controller.alpha,
            flash = controller.flash,
            onToggleTalk = if (controller.canTalk()) remember(controller) { controller::toggleTalk } else null,
            talkIcon = tr(if (talking && !controller.talk.byTouch) R.string.capsule_voice_send else R.string.capsule_voice_talk),
            onSendScreen = onSendScreen,
            forcedState = if (teleport.value.active) CapsuleState.EXPANDED else null,
            onPauseVoice = remember(shown, controller) {
                {
                    val runKey = shown.runKey
                    // One action both pauses and resumes. The displayed state comes separately
                    // from isPaused.
                    if (runKey != null) TaskService.togglePause(controller.context, runKey)
                }
            },
            voicePaused = isPaused,
            onTakeOver = remember(shown, controller) {
                {
                    val runKey = shown.runKey
                    // Unlike the card's takeOver, no wait key is passed and nothing is collapsed
                    // here.
                    if (runKey != null) TaskService.takeOver(controller.context, runKey = runKey)
                }
            },
            voiceSpeaking = talking && controller.talk.byTouch,
            // leaving the expanded state during an active teleport takeover restores it
            onStateChange = remember(teleport, controller) {
                { next: CapsuleState ->
                    if (next != CapsuleState.EXPANDED && teleport.value.active) controller.teleportCoordinator.restore(false)
                }
            },
            pipFrame = controller.preview,
            pipInput = controller.tasks.pipInput.value,
            pipTapToTouch = controller.teleportCoordinator.isEffectiveTouchEnabled(controller.flags.pipTouchEnabled()),
            audioLevel = controller.audioAmplitude,
            teleport = teleport.value,
            onRestoreTouch = remember(controller) { { controller.teleportCoordinator.onUserTouchInjected() } },
        )
    }
}
