package com.dradedex.agent.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.dradedex.agent.ui.components.GlassBlurSupported

/** Blur radius of what lies behind an open long-press menu, at full lift. */
internal val MenuBlur = 16.dp

/**
 * While a long-press menu is [open], this layer blurs with the menu's [lift] (0 to 1; plain where
 * blur is unsupported) and leaves the semantics tree, so only the menu is reachable.
 */
fun Modifier.behindMenu(open: Boolean, lift: () -> Float): Modifier =
    if (!open) this else this
        .then(
            if (GlassBlurSupported) Modifier.graphicsLayer {
                val blur = MenuBlur.toPx() * lift()
                renderEffect = if (blur >= 0.5f) BlurEffect(blur, blur, TileMode.Clamp) else null
            } else Modifier
        )
        .clearAndSetSemantics {}

/** Dims the chat while the user holds to talk; snaps instead of fading when [reduceMotion]. */
@Composable
fun Modifier.voiceDim(holding: Boolean, reduceMotion: Boolean): Modifier {
    val alpha by animateFloatAsState(
        targetValue = if (holding) 0.35f else 1f,
        animationSpec = tween(if (reduceMotion) 0 else 180),
        label = "voiceDim",
    )
    return graphicsLayer { this.alpha = alpha }
}

/** Brings item [index] into view: a jump when [reduceMotion], else an animated scroll. */
suspend fun LazyListState.scrollTo(reduceMotion: Boolean, index: Int) = scrollToCard(reduceMotion, this, index)
