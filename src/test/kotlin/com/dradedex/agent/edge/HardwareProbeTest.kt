package com.dradedex.agent.edge

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.agent.DeviceHealth
import com.dradedex.agent.core.agent.ThermalLevel
import com.dradedex.agent.core.edge.EdgeModelTier
import com.dradedex.agent.core.edge.HardwareSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.dradedex.agent.core.edge.HardwareProbe as TierProbe

@RunWith(RobolectricTestRunner::class)
class HardwareProbeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val gib = 1024L * 1024 * 1024

    /** A 12 GiB device with an NPU feature, at [battery] % and [thermal] status. */
    private fun device(battery: Int, thermal: Int = PowerManager.THERMAL_STATUS_NONE) {
        val am = context.getSystemService(ActivityManager::class.java)
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 12 * gib })
        shadowOf(context.packageManager).setSystemFeature("android.hardware.npu", true)
        shadowOf(context.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, battery)
        shadowOf(context.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(thermal)
    }

    @Test
    fun probeDowngradesTheTierOnHeatOrLowBattery() {
        device(battery = 80)
        val healthy = HardwareProbe.probeSystem(context)
        assertEquals(HardwareProbe.HardwareProfile(12 * gib, hasNpu = true, batteryLevel = 80), healthy)
        assertEquals(HardwareProbe.ModelTier.DualEngine15B, HardwareProbe.evaluateTier(healthy))
        assertTrue(HardwareProbe.canRun15bVlm(healthy))

        device(battery = 80, thermal = PowerManager.THERMAL_STATUS_SEVERE)
        val hot = HardwareProbe.probeSystem(context)
        assertTrue(hot.isThermalThrottling)
        assertEquals(HardwareProbe.ModelTier.CloudOnly, HardwareProbe.evaluateTier(hot))

        device(battery = 14, thermal = PowerManager.THERMAL_STATUS_MODERATE)
        assertEquals(HardwareProbe.ModelTier.CloudOnly, HardwareProbe.evaluateTier(HardwareProbe.probeSystem(context)))
        device(battery = 15)
        assertEquals(HardwareProbe.ModelTier.DualEngine15B, HardwareProbe.evaluateTier(HardwareProbe.probeSystem(context)))
    }

    @Test
    fun tiersNeedBothRamAndNpuForTheLargeModel() {
        val noNpu = HardwareProbe.HardwareProfile(16 * gib, hasNpu = false)
        assertEquals(HardwareProbe.ModelTier.Lightweight03B, HardwareProbe.evaluateTier(noNpu))
        val justUnder = HardwareProbe.HardwareProfile(HardwareProbe.MIN_RAM_FOR_15B_BYTES - 1, hasNpu = true)
        assertEquals(HardwareProbe.ModelTier.Lightweight03B, HardwareProbe.evaluateTier(justUnder))

        fun allowed(spec: HardwareSpec) = object : TierProbe { override fun probe() = spec }.evaluateAllowedTier()
        assertEquals(EdgeModelTier.VLM_1_5B_FULL, allowed(HardwareSpec(8 * gib, hasDedicatedNpu = true)))
        // 12 % is too low for the 1.5B model but still enough for the 0.3B classifier.
        assertEquals(EdgeModelTier.POCKET_0_3B_CLASSIFIER, allowed(HardwareSpec(8 * gib, true, batteryPct = 12)))
        assertEquals(EdgeModelTier.NONE, allowed(HardwareSpec(8 * gib, true, batteryPct = 9)))
        assertEquals(EdgeModelTier.NONE, allowed(HardwareSpec(8 * gib, true, isThermalThrottling = true)))
        assertEquals(EdgeModelTier.NONE, allowed(HardwareSpec(3 * gib, false)))
    }

    @Test
    fun deviceHealthBatteryAndHeatThresholds() {
        val low = DeviceHealth(batteryPct = 19)
        assertTrue(low.isLowBattery)
        assertFalse(low.isCriticalBattery)
        assertTrue(DeviceHealth(batteryPct = -5).isCriticalBattery)
        // Plugged in, no battery level counts as low.
        assertFalse(DeviceHealth(batteryPct = 3, isCharging = true).isLowBattery)
        assertFalse(DeviceHealth(thermalLevel = ThermalLevel.MODERATE).isThermalThrottling)
        assertTrue(DeviceHealth(thermalLevel = ThermalLevel.SEVERE).isThermalThrottling)
        assertTrue(DeviceHealth(thermalLevel = ThermalLevel.CRITICAL).isThermalThrottling)
    }
}
