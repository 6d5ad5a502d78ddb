/*
 * Reads RAM, NPU heuristics, battery charge and thermal status from Android system services into a
 * HardwareProfile, then maps that profile to a ModelTier. Each probe catches failures and
 * substitutes a default (4 GiB RAM, 100% battery, no throttling, no NPU), so probeSystem returns a
 * profile instead of throwing. evaluateTier gives battery and heat priority over capability, and
 * canRun15bVlm only checks whether its result is DualEngine15B.
 */
package com.dradedex.agent.edge

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

/**
 * 设备能力探测：决定模型档位（Lightweight / 1.5B / Cloud）。
 */
object HardwareProbe {

    /**
     * 8 GiB, that is 8,589,934,592 bytes, and a device reporting exactly this total qualifies. The
     * leading 8L keeps the product in Long, where Int arithmetic would overflow.
     */
    const val MIN_RAM_FOR_15B_BYTES = 8L * 1024 * 1024 * 1024

    enum class ModelTier { CloudOnly, Lightweight03B, DualEngine15B }

    data class HardwareProfile(
        val totalRamBytes: Long,
        val hasNpu: Boolean,
        val batteryLevel: Int = 100,
        val isThermalThrottling: Boolean = false,
    )

    fun probeSystem(context: Context): HardwareProfile {
        val ram = try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val mi = ActivityManager.MemoryInfo()
            // If the service is missing, getMemoryInfo is skipped and totalMem keeps its unfilled
            // value rather than the 4 GiB fallback, which only applies when something throws.
            am?.getMemoryInfo(mi)
            mi.totalMem
        } catch (_: Throwable) {
            4L * 1024 * 1024 * 1024
        }
        val npu = isNpuAvailable(context)

        val batteryManager = try {
            context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        } catch (_: Throwable) { null }
        /**
         * A missing battery service falls back to 100, so a device whose battery cannot be read is
         * never pushed to CloudOnly.
         */
        val batteryLevel = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 100

        val isThermalThrottling = try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            pm != null && pm.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
        } catch (_: Throwable) { false }

        return HardwareProfile(
            totalRamBytes = ram,
            hasNpu = npu,
            batteryLevel = batteryLevel,
            isThermalThrottling = isThermalThrottling
        )
    }

    /**
     * Fully System-Driven Evaluation of Hardware Tier.
     * Does not use hardcoded app lists; relies on OS metrics (RAM, Battery, Thermal, NPU).
     */
    fun evaluateTier(profile: HardwareProfile): ModelTier {
        // Example: 14% battery gives CloudOnly even with 12 GiB and an NPU, while 15% passes on to
        // the capability checks.
        if (profile.batteryLevel < 15 || profile.isThermalThrottling) {
            return ModelTier.CloudOnly
        }
        // Both conditions are required, so 16 GiB without a detected NPU still gets
        // Lightweight03B.
        if (profile.totalRamBytes >= MIN_RAM_FOR_15B_BYTES && profile.hasNpu) {
            return ModelTier.DualEngine15B
        }
        return ModelTier.Lightweight03B
    }

    fun canRun15bVlm(profile: HardwareProfile): Boolean {
        return evaluateTier(profile) == ModelTier.DualEngine15B
    }

    /**
     * 粗粒度判断设备是否具备可用 NPU/AI 加速能力。
     * 说明：无官方 100% 检测 API，只能结合 feature/HAL/SoC 信息做启发式判断。
     */
    fun isNpuAvailable(context: Context): Boolean {
        return try {
            // 1) 有些设备会暴露厂商 feature
            val vendorFeatureHit = context.packageManager.hasSystemFeature("android.hardware.npu")

            // 2) 按 HARDWARE 名称匹配；Android 12+ 还可读 SOC manufacturer
            val qualcommHit = Build.HARDWARE.contains("qcom", ignoreCase = true) ||
                Build.HARDWARE.contains("kirin", ignoreCase = true) ||
                Build.HARDWARE.contains("dimensity", ignoreCase = true) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    (Build.SOC_MANUFACTURER.contains("Qualcomm", ignoreCase = true) ||
                        Build.SOC_MANUFACTURER.contains("MediaTek", ignoreCase = true)))

            // Either signal is enough, and any throwable raised by the checks reports no NPU.
            vendorFeatureHit || qualcommHit
        } catch (_: Throwable) {
            false
        }
    }
}
