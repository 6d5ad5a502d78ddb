package com.dradedex.agent.core.agent

/** Device state that shapes policy: thermal level, battery and power-save state. All fields have
 *  defaults so [HEALTHY] means "no constraint". */
data class DeviceHealth(
    val thermalLevel: ThermalLevel = ThermalLevel.NONE,
    /** Battery 0..100. Only meaningful when [isCharging] is false. */
    val batteryPct: Int = 100,
    val isCharging: Boolean = false,
    val isPowerSaveMode: Boolean = false,
) {
    /**
     * Out-of-range readings are pinned, so -5 reads as 0 and counts as both low and critical,
     * while 130 reads as 100.
     */
    val clampedBatteryPct: Int get() = batteryPct.coerceIn(0, 100)

    /** Below 20% unplugged. */
    val isLowBattery: Boolean get() = !isCharging && clampedBatteryPct < LOW_BATTERY_PCT

    /** Below 15% unplugged. */
    val isCriticalBattery: Boolean get() = !isCharging && clampedBatteryPct < CRITICAL_BATTERY_PCT

    /** At or above SEVERE thermal level. */
    val isThermalThrottling: Boolean get() = thermalLevel >= ThermalLevel.SEVERE

    companion object {
        const val LOW_BATTERY_PCT = 20
        /**
         * Kept below LOW_BATTERY_PCT, so every critical battery is also low.
         */
        const val CRITICAL_BATTERY_PCT = 15
        val HEALTHY = DeviceHealth()
    }
}
