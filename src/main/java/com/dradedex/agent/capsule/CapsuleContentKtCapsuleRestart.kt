package com.dradedex.agent.capsule

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dradedex.agent.cap.phone.display.PipInput
import com.dradedex.agent.ui.TeleportTakeoverState

/** Recomposition callback that calls back into the capsule content with its captured arguments. */
class CapsuleContentKtCapsuleRestart(
    val shown: CapsuleView.Shown,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val modifier: Modifier,
    val dockSide: DockSide,
    val firstText: String,
    val fourthAction: () -> Unit,
    val firstValue: Float,
    val fifthAction: () -> Unit,
    val number: Int,
    val firstFlag: Boolean,
    val sixthAction: () -> Unit,
    val secondText: String,
    val state: CapsuleState,
    val seventhAction: () -> Unit,
    val secondFlag: Boolean,
    val eighthAction: () -> Unit,
    val firstCallback: (Any?) -> Unit,
    val thirdFlag: Boolean,
    val bitmap: Bitmap,
    val secondCallback: (Any?) -> Unit,
    val pipInput: PipInput,
    val fourthFlag: Boolean,
    val secondValue: Float,
    val takeoverState: TeleportTakeoverState,
    val ninthAction: () -> Unit,
) {

    /**
     * Twenty-seven captured values are forwarded by position. Many share a type (nine actions,
     * four flags, two texts, two callbacks, two floats), so a misordered property still compiles but
     * hands the wrong value to CapsuleContent.
     */
    @Composable
    operator fun invoke() =
        CapsuleContent(shown, firstAction, secondAction, thirdAction, modifier, dockSide, firstText, fourthAction, firstValue, fifthAction, number, firstFlag, sixthAction, secondText, state, seventhAction, secondFlag, eighthAction, firstCallback, thirdFlag, bitmap, secondCallback, pipInput, fourthFlag, secondValue, takeoverState, ninthAction)
}
