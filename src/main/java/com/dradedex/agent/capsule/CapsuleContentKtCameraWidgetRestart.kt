package com.dradedex.agent.capsule

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recomposition callback that calls back into the camera widget with its captured arguments. */
class CapsuleContentKtCameraWidgetRestart(
    val shown: CapsuleView.Shown,
    val firstFlag: Boolean,
    val firstAction: () -> Unit,
    val text: String,
    val modifier: Modifier,
    val firstValue: Float,
    val number: Int,
    val secondFlag: Boolean,
    val state: CapsuleState,
    val secondAction: () -> Unit,
    val thirdFlag: Boolean,
    val thirdAction: () -> Unit,
    val secondValue: Float,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * Arguments are passed by position, so their order must match cameraWidgetRestart's
     * parameters. The changed, changed1 and defaults masks go through as captured, and flags comes
     * from the caller.
     */
    override fun invoke(composer: Composer, flags: Int): Unit =
        cameraWidgetRestart(shown, firstFlag, firstAction, text, modifier, firstValue, number, secondFlag, state, secondAction, thirdFlag, thirdAction, secondValue, changed, changed1, defaults, composer, flags)
}
