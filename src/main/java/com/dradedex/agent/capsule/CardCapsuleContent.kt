/*
 * Renders the capsule card by passing CapsuleCard the given view plus the controller's preview,
 * zoom, input, thread state and actions. The height float becomes maxHeight in dp.
 */
package com.dradedex.agent.capsule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/** The live capsule card. */
class CardCapsuleContent(
    private val view: CardView,
    private val controller: CapsuleController,
    private val height: Float,
) {
    @Composable
    operator fun invoke() {
        // Elapsed time is looked up per channel through the controller each time the card asks for
        // it.
        CapsuleCard(
            view = view,
            pipLive = controller.preview,
            zoomed = controller.zoomed,
            actions = controller.actions,
            elapsed = { channel -> controller.elapsed(channel) },
            ui = controller.inputUi,
            thread = controller.thread,
            maxHeight = height.dp,
            onHandle = remember(controller) { controller::onHandle },
        )
    }
}
