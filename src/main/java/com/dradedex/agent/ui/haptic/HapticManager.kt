/*
 * Plays short vibration effects chosen by HapticPattern. trigger looks up the device vibrator
 * through getVibrator, then asks isLinearActuator, which looks the vibrator up again, whether
 * amplitude control exists. That answer picks between amplitude-shaped effects and plain one-shot
 * pulses. Every exception is caught and ignored, so a haptic call never throws to its caller and
 * at worst does nothing.
 */
package com.dradedex.agent.ui.haptic

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object HapticManager {
    /**
     * On API 31 (S) and later it prefers VibratorManager's default vibrator and falls back to the
     * older Vibrator service if the manager is missing; any exception yields null.
     */
    private fun getVibrator(context: Context): Vibrator? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(VibratorManager::class.java)
                vm?.defaultVibrator ?: context.getSystemService(Vibrator::class.java)
            } else {
                context.getSystemService(Vibrator::class.java)
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * "Linear" here means only that a vibrator exists and reports amplitude control; a missing
     * vibrator or an error gives false.
     */
    fun isLinearActuator(context: Context): Boolean {
        return try {
            val v = getVibrator(context) ?: return false
            if (!v.hasVibrator()) return false
            v.hasAmplitudeControl()
        } catch (_: Throwable) { false }
    }

    fun trigger(context: Context, pattern: HapticPattern) {
        try {
            val vibrator = getVibrator(context) ?: return
            if (!vibrator.hasVibrator()) return

            // Per-segment amplitudes on the 0–255 scale are used only when amplitude control is
            // reported; otherwise each pattern is a single pulse that differs in length and
            // nominal strength.
            val effect = if (isLinearActuator(context)) {
                when (pattern) {
                    HapticPattern.LightTick -> VibrationEffect.createOneShot(8, 60)
                    HapticPattern.ElasticSnap -> VibrationEffect.createOneShot(15, 120)
                    // Timings and amplitudes pair by index: a 0 ms silent start, then 20 ms at 80,
                    // 30 ms off and 35 ms at 180, for 85 ms in all; a repeat index of -1 plays it
                    // once.
                    HapticPattern.SuccessBloom -> VibrationEffect.createWaveform(
                        longArrayOf(0L, 20L, 30L, 35L),
                        intArrayOf(0, 80, 0, 180),
                        -1
                    )
                    // Same shape as SuccessBloom but stronger: 20 ms at 160, a 40 ms gap, then 60
                    // ms at the full 255, for 120 ms in all.
                    HapticPattern.GateWarning -> VibrationEffect.createWaveform(
                        longArrayOf(0L, 20L, 40L, 60L),
                        intArrayOf(0, 160, 0, 255),
                        -1
                    )
                }
            } else {
                when (pattern) {
                    HapticPattern.LightTick -> VibrationEffect.createOneShot(15, 50)
                    HapticPattern.ElasticSnap -> VibrationEffect.createOneShot(25, 100)
                    HapticPattern.SuccessBloom -> VibrationEffect.createOneShot(40, 120)
                    HapticPattern.GateWarning -> VibrationEffect.createOneShot(35, 200)
                }
            }
            vibrator.vibrate(effect)
        } catch (_: Throwable) { }
    }
}
