package com.dradedex.agent.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import com.dradedex.agent.ui.theme.HanaTheme

internal class AgentPipCollapseArea(private val onCollapse: Function0<Unit>) {
    @Composable
    operator fun invoke(AnimatedVisibility: AnimatedVisibilityScope) {
        // Full-screen scrim tinted with the float shadow color at 12% alpha, covering everything
        // behind the window.
        val modifier = Modifier.fillMaxSize().background(HanaTheme.colors.floatShadow.copy(alpha = 0.12f))
        // Any tap on the dimmed backdrop collapses the window
        val collapseOnTap: suspend PointerInputScope.() -> Unit = remember(onCollapse) {
            { detectTapGestures(onTap = { onCollapse() }) }
        }
        // Keyed on the collapse callback, the tap detector restarts whenever a new callback is
        // passed in.
        Box(modifier.pointerInput(onCollapse, collapseOnTap))
    }
}
