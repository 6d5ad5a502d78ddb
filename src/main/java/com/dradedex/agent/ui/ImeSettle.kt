package com.dradedex.agent.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.first

/**
 * Suspends until the keyboard inset above the navigation bar reaches 90% of the panel height and
 * returns that inset.
 */
internal suspend fun awaitImeSettled(ime: WindowInsets, density: Density,
                                     nav: WindowInsets, panelPx: Int) =
    snapshotFlow { ime.getBottom(density) - nav.getBottom(density) }
        .first { it >= panelPx * 9 / 10 }
