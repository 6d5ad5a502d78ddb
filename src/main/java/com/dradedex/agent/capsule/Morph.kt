/*
 * Pairs a pill-width Animatable that starts at 0f with two snapshot-backed ints. Composables that
 * read target or hold recompose when these values change.
 */
package com.dradedex.agent.capsule

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** 胶囊形变：宽度动画 + 目标宽 + 保持宽。 */
private class Morph {
    val width: Animatable<Float, AnimationVector1D> = Animatable(0f)
    var target by mutableIntStateOf(0) // 目标宽
    var hold by mutableIntStateOf(0)
}
