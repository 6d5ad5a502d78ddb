/*
 * Animates a drag offset back to zero with a 250 ms tween, suspending until the animation ends or
 * is cancelled.
 */
package com.dradedex.agent.ui.safegate

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateDragBack(
    dragOffset: Animatable<Float, AnimationVector1D>
) {
    dragOffset.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 250
        )
    )
}
