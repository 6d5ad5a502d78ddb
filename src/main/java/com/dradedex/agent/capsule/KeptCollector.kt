package com.dradedex.agent.capsule

import android.graphics.Bitmap
import kotlinx.coroutines.flow.FlowCollector

// Shows each kept frame as the capsule's preview.
internal class KeptCollector(private val controller: CapsuleController) : FlowCollector<Bitmap?> {
    override suspend fun emit(value: Bitmap?) {
        // A null frame is passed through, so the preview is cleared too.
        controller.preview = value
    }
}
