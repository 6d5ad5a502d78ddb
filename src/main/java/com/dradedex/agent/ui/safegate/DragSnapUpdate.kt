/*
 * Applies one drag delta to the offset, clamped to the track, firing a light haptic tick when the
 * offset crosses 85% of it.
 */
package com.dradedex.agent.ui.safegate

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun dragSnapUpdate(
    dragOffset: Animatable<Float, AnimationVector1D>,
    delta: Float,
    maxDragPx: Float,
    context: Context
) {
    val prev = dragOffset.value
    // For example, with maxDragPx 400, prev 390 and delta 30, next is clamped to 400.
    val next = (prev + delta).coerceIn(0f, maxDragPx)

    // Light tick when the drag crosses 85% of the track
    if (prev < maxDragPx * 0.85f && next >= maxDragPx * 0.85f && maxDragPx > 0f) {
        // Fires only on an upward crossing, so dragging below and back across ticks again.
        SafeGateHaptics.triggerLightTick(context)
    }

    dragOffset.snapTo(next)
}
