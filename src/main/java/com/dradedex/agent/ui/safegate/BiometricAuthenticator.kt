/*
 * Separates gating from the platform: check what the device supports, then authenticate, getting
 * the outcome by callback plus a cancel handle or null.
 */
package com.dradedex.agent.ui.safegate

import android.content.Context
import android.os.CancellationSignal

interface BiometricAuthenticator {
    fun checkAvailability(context: Context): BiometricAvailability
    fun authenticate(
        context: Context,
        request: BiometricGateRequest,
        onResult: (BiometricAuthResult) -> Unit
    ): CancellationSignal?
}
