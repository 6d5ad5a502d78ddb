package com.dradedex.agent.capsule

import androidx.compose.runtime.Composable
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
) {

    /**
     * Arguments are passed by position, so their order must match CameraWidget's parameters.
     */
    @Composable
    operator fun invoke() =
        CameraWidget(shown, firstFlag, firstAction, text, modifier, firstValue, number, secondFlag, state, secondAction, thirdFlag, thirdAction, secondValue)
}
