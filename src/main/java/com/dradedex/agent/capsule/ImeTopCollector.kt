package com.dradedex.agent.capsule

import kotlinx.coroutines.flow.FlowCollector

// Records the keyboard's top edge and re-places the capsule.
internal class ImeTopCollector(private val controller: CapsuleController) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Stored before place() so the new placement uses this keyboard top.
        controller.imeTop = value
        controller.place()
    }
}
