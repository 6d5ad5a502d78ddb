/*
 * Binds one point, fx and fy, and sends it as a PiP tap whenever invoked.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.cap.phone.display.PipInput

class PipTapAction(private val pipInput: PipInput, private val fx: Float, private val fy: Float) {
    suspend operator fun invoke() {
        pipInput.tap(fx, fy)
    }
}
