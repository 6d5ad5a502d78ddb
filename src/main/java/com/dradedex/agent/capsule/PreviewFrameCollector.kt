package com.dradedex.agent.capsule

import android.graphics.Bitmap
import kotlinx.coroutines.flow.FlowCollector

// Shows each new frame and hands it on to the teleport coordinator.
internal class PreviewFrameCollector(private val controller: CapsuleController) : FlowCollector<Bitmap> {
    override suspend fun emit(value: Bitmap) {
        // The preview is updated before the coordinator receives the same frame.
        controller.preview = value
        controller.teleportCoordinator.onFrame(value)
    }
}
