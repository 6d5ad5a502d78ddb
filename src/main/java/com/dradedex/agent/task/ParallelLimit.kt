package com.dradedex.agent.task

/**
 * How many tasks may run side by side now: [max] from the settings, lowered to one when the device
 * cannot run them ([reason] says why, null when nothing limits it).
 */
data class ParallelLimit(val max: Int, val reason: String? = null)

/** Whether this device can run tasks side by side, each on its own virtual display. */
object ParallelCapability {
    /** A second virtual display was refused by the system. */
    const val SECOND_DISPLAY_FAILED = "second_display_failed"

    /** Virtual displays that apps can be launched on need Android 10 (API 29). */
    const val OLD_ANDROID = "old_android"

    /** Low-RAM devices run one task at a time. */
    const val LOW_RAM = "low_ram"

    /**
     * The limit for [requested] parallel tasks on a device of [sdkInt] and [lowRam]; a refused
     * second display ([secondDisplayFailed]) limits it to one.
     */
    fun detect(sdkInt: Int, lowRam: Boolean, requested: Int, secondDisplayFailed: Boolean): ParallelLimit = when {
        sdkInt < 29 -> ParallelLimit(1, OLD_ANDROID)
        lowRam -> ParallelLimit(1, LOW_RAM)
        secondDisplayFailed -> ParallelLimit(1, SECOND_DISPLAY_FAILED)
        else -> ParallelLimit(requested.coerceAtLeast(1))
    }
}
