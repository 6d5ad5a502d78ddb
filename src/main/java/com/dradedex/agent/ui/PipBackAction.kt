/*
 * Forwards a back press to the PiP input; holds no state of its own.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.cap.phone.display.PipInput

class PipBackAction(private val pipInput: PipInput) {
    suspend operator fun invoke() {
        pipInput.back()
    }
}
