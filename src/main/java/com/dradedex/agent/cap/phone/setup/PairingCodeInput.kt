/*
 * Reads the pairing code typed into a notification's inline reply and passes it, with an optional
 * port, to the pairing service.
 */
package com.dradedex.agent.cap.phone.setup

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dradedex.agent.cap.phone.PhoneServices

/** Relays the code typed into the notification to the pairing service. */
open class PairingCodeInput : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Returns without submitting if the intent has no reply results or no pairing_code entry.
        val code = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence("pairing_code")
            ?.toString() ?: return
        // A missing extra reads as -1; zero or negative ports become null.
        val port = intent.getIntExtra("pairing_port", -1).takeIf { it > 0 }
        PhoneServices.of(context).pairing.submit(code, port)
    }
}
