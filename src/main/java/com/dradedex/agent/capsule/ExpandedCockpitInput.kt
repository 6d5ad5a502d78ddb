package com.dradedex.agent.capsule

import com.dradedex.agent.cap.phone.display.PipInput
import kotlinx.coroutines.coroutineScope

/** A tap on the expanded cockpit's screen, at ([fx], [fy]) as 0..1 fractions of the agent's screen. */
internal suspend fun teleportAt(pipInput: PipInput, fx: Float, fy: Float) =
    coroutineScope { CapsuleContentKtExpandedCockpitTapAction(pipInput, fx, fy)(this) }

/** The edge swipe to the right on the cockpit: the agent's screen goes back. */
internal suspend fun dismissSwipe(pipInput: PipInput) = dispatchPipBack(pipInput)

/** Any other gesture is replayed on the agent's screen along its sampled [points] over [durationMs]. */
internal suspend fun replayTrail(pipInput: PipInput, points: List<Pair<Float, Float>>, durationMs: Long) =
    coroutineScope { CapsuleContentKtExpandedCockpitSwipeAction(pipInput, points, durationMs)(this) }
