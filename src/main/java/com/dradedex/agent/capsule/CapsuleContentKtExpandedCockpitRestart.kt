package com.dradedex.agent.capsule

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dradedex.agent.cap.phone.display.PipInput
import com.dradedex.agent.ui.TeleportTakeoverState

/** Recomposition callback that calls back into the expanded cockpit with its captured arguments. */
class CapsuleContentKtExpandedCockpitRestart(
    val shown: CapsuleView.Shown,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val callback: (Any?) -> Unit,
    val firstFlag: Boolean,
    val bitmap: Bitmap,
    val modifier: Modifier,
    val pipInput: PipInput,
    val secondFlag: Boolean,
    val value: Float,
    val takeoverState: TeleportTakeoverState,
    val fourthAction: () -> Unit,
) {

    /**
     * All thirteen captured values are forwarded by position. Adding, removing or reordering a
     * property here must be mirrored in ExpandedCockpit, or values of the same type, such as the
     * four actions, would silently swap.
     */
    @Composable
    operator fun invoke() =
        ExpandedCockpit(shown, firstAction, secondAction, thirdAction, callback, firstFlag, bitmap, modifier, pipInput, secondFlag, value, takeoverState, fourthAction)
}
