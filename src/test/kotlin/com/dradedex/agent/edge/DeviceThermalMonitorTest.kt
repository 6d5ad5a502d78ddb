package com.dradedex.agent.edge

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.agent.DeviceHealth
import com.dradedex.agent.core.agent.ModelRouter
import com.dradedex.agent.core.agent.ModelSlots
import com.dradedex.agent.core.agent.ThermalLevel
import com.dradedex.agent.core.model.ChatModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class DeviceThermalMonitorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** A model the router only holds; routing policy never calls it. */
    private val model = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ChatModel::class.java)) { _, _, _ -> null } as ChatModel

    private fun battery(level: Int, status: Int = BatteryManager.BATTERY_STATUS_DISCHARGING) {
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).apply {
            putExtra(BatteryManager.EXTRA_LEVEL, level)
            putExtra(BatteryManager.EXTRA_SCALE, 100)
            putExtra(BatteryManager.EXTRA_STATUS, status)
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun monitorDowngradesRoutingOnHeatAndLowBattery() {
        battery(80)
        val router = ModelRouter(ModelSlots(chat = model), baseConcurrency = 4)
        val monitor = DeviceThermalMonitor(context)
        val binding = monitor.bind(router)
        assertEquals("normal", router.getCurrentPolicy().reason)
        assertEquals(4, router.getRecommendedConcurrency())

        battery(12)
        assertEquals(12, router.getDeviceHealth().batteryPct)
        assertTrue(router.getCurrentPolicy().preferLightweightModel)
        assertEquals("critical_battery_12pct", router.getCurrentPolicy().reason)
        assertEquals(1, router.getRecommendedConcurrency())

        // Plugged in again, then the phone heats up: the next system event reads the new level.
        battery(12, BatteryManager.BATTERY_STATUS_CHARGING)
        assertEquals("normal", router.getCurrentPolicy().reason)
        shadowOf(context.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        battery(13, BatteryManager.BATTERY_STATUS_CHARGING)
        assertEquals(ThermalLevel.SEVERE, monitor.getLatestHealth().thermalLevel)
        assertEquals("thermal_severe", router.getCurrentPolicy().reason)
        assertEquals(1, router.getRecommendedConcurrency())

        binding.close()
        monitor.stop()
    }

    @Test
    fun thermalStatusMapsAndModerateHeatOnlyHalvesConcurrency() {
        assertEquals(ThermalLevel.NONE, DeviceThermalMonitor.mapThermalStatus(PowerManager.THERMAL_STATUS_NONE))
        assertEquals(ThermalLevel.LIGHT, DeviceThermalMonitor.mapThermalStatus(PowerManager.THERMAL_STATUS_LIGHT))
        assertEquals(ThermalLevel.CRITICAL, DeviceThermalMonitor.mapThermalStatus(PowerManager.THERMAL_STATUS_SHUTDOWN))
        val router = ModelRouter(ModelSlots(chat = model), baseConcurrency = 4)
        val moderate = router.onThermalStatusChanged(ThermalLevel.MODERATE)
        assertEquals(2, moderate.maxConcurrency)
        assertFalse(moderate.preferLightweightModel)
        assertTrue(moderate.suggestCheckPoints)
        val saver = router.onDeviceHealthChanged(DeviceHealth(isPowerSaveMode = true))
        assertEquals("power_save_mode", saver.reason)
        assertTrue(saver.preferLightweightModel)
        assertFalse(saver.suggestCheckPoints)
    }
}
