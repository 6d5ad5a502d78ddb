/*
 * Draws the closed picture-in-picture bubble inside an animated-visibility slot, holding the pip
 * state, the motion preference, two callbacks and a bottom inset in pixels until the scope invokes
 * it.
 */
package com.dradedex.agent.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class AgentPipAnimatedClosed(
    private val effectivePip: PipUi,
    private val reduceMotion: Boolean,
    private val onReopen: Function0<Unit>,
    private val onAttention: Function0<Unit>,
    private val bottomInset: Float,
) {
    @Composable
    operator fun invoke(AnimatedVisibility: AnimatedVisibilityScope) {
        // The inset arrives in pixels, so it is converted with the current density; for example,
        // 84 px at density 2.0 gives 42 dp.
        val bottomInsetDp: Dp = with(LocalDensity.current) { this@AgentPipAnimatedClosed.bottomInset.toDp() }
        // The attention flag is on only in NeedsYou mode, and the bubble sits 12 dp from the end
        // edge and 12 dp above the inset, so a 42 dp inset gives 54 dp.
        ClosedPip(effectivePip.mode == PipMode.NeedsYou, reduceMotion, Modifier.padding(0.dp, 0.dp, 12.dp, bottomInsetDp + 12.dp), onReopen, onAttention)
    }
}
