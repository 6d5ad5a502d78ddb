package com.dradedex.agent.core.edge

/**
 * HardwareSpec — 设备硬件探测结果的不可变快照。
 *
 * @param totalRamBytes        系统总 RAM（字节）
 * @param hasDedicatedNpu      是否具有独立 NPU
 * @param socModel             SoC 型号字符串，未知时为 null
 * @param cpuCoreCount         逻辑 CPU 核心数（默认 Runtime.availableProcessors()）
 * @param batteryPct           当前电量百分比，未知时为 null
 * @param isThermalThrottling  是否处于热节流状态
 */
data class HardwareSpec(
    val totalRamBytes: Long,
    val hasDedicatedNpu: Boolean,
    val socModel: String? = null,
    val cpuCoreCount: Int = Runtime.getRuntime().availableProcessors(),
    val batteryPct: Int? = null,
    val isThermalThrottling: Boolean = false,
) {
    /** RAM 折合 GB */
    val totalRamGb: Double get() = totalRamBytes / (1024.0 * 1024 * 1024)

    /** 满足 1.5B 全功能 Brain 的最低门槛 */
    val isEligibleFor1_5B: Boolean
        get() = totalRamGb >= 7.5 && hasDedicatedNpu && !isThermalThrottling &&
                (batteryPct == null || batteryPct >= 15)

    /** 满足 0.3B 口袋 Brain 的最低门槛 */
    val isEligibleFor0_3B: Boolean
        get() = totalRamGb >= 3.5 && !isThermalThrottling &&
                (batteryPct == null || batteryPct >= 10)
}
