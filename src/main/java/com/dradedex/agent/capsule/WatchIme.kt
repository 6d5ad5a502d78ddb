package com.dradedex.agent.capsule

import com.dradedex.agent.cap.phone.a11y.ScreenAccessibility

// Re-place the capsule whenever the keyboard's top edge changes.
internal suspend fun CapsuleController.watchIme(service: ScreenAccessibility) {
    // Suspends for as long as the imeTop flow keeps emitting values.
    service.overlays().imeTop().collect(ImeTopCollector(this))
}
