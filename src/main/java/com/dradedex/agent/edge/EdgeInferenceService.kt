/*
 * Serves a binder interface through which clients ask whether on-device inference is possible, get
 * a task classified, or request a status bundle. Each call looks up MnnPocketEngine.getInstance
 * again inside runCatching, so an engine that cannot be obtained becomes null and the call falls
 * back instead of throwing across the binder. isAvailable combines the HardwareProbe tier with
 * engine readiness, while classifyIntent prefers the engine's IntentGate result and otherwise
 * matches keywords.
 */
package com.dradedex.agent.edge

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.dradedex.agent.core.agent.IntentGate
import kotlinx.coroutines.runBlocking

// AIDL service exposing the on-device engine: availability check,
// intent classification (with a keyword fallback) and a health-check inference call.

class EdgeInferenceService : Service() {

    private val binder = object : IEdgeInference.Stub() {

        // Returns false for the CloudOnly tier even if an engine is loaded. Otherwise it returns
        // true when the engine reports ready or the profile qualifies for DualEngine15B, so a
        // Lightweight03B device without a ready engine gets false.
        override fun isAvailable(): Boolean {
            val profile = HardwareProbe.probeSystem(this@EdgeInferenceService)
            val tier = HardwareProbe.evaluateTier(profile)
            if (tier == HardwareProbe.ModelTier.CloudOnly) return false
            val engine = runCatching { MnnPocketEngine.getInstance(this@EdgeInferenceService) }.getOrNull()
            return (engine?.isReady == true) || HardwareProbe.canRun15bVlm(profile)
        }

        override fun classifyIntent(task: String?): String {
            if (task == null || task.isBlank()) return "general"
            val engine = runCatching { MnnPocketEngine.getInstance(this@EdgeInferenceService) }.getOrNull()
            if (engine != null) {
                val intent = runCatching {
                    // runBlocking holds the binder thread until the suspend classification
                    // finishes; any exception becomes null and drops through to the keyword
                    // fallback.
                    runBlocking { engine.classifyIntent(task) }
                }.getOrNull()
                if (intent != null) {
                    return when (intent) {
                        IntentGate.Intent.Act -> "act"
                        IntentGate.Intent.Read -> "read"
                        IntentGate.Intent.Discuss -> "discuss"
                    }
                }
            }
            // Reached when no engine or no classification is available. A task containing any of
            // the three keywords maps to "transaction" and everything else to "navigation", so the
            // fallback never yields "act", "read" or "discuss".
            return when {
                task.contains("支付") || task.contains("买") || task.contains("转账") -> "transaction"
                else -> "navigation"
            }
        }

        override fun locateVisualElement(jpegShot: ByteArray, query: String): String {
            return ""
        }

        override fun runInference(input: Bundle?): Bundle {
            // A null bundle or a missing key is reported as "health_check"; success and result are
            // set the same way whatever the action or engine state.
            val action = input?.getString("action") ?: "health_check"
            val engine = runCatching { MnnPocketEngine.getInstance(this@EdgeInferenceService) }.getOrNull()
            val out = Bundle().apply {
                putBoolean("success", true)
                putString("result", "ok")
                putString("action", action)
                putBoolean("in_process_engine_available", engine != null)
                putBoolean("engine_ready", engine?.isReady == true)
            }
            return out
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder
}
