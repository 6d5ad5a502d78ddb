/*
 * Maps one probe() snapshot to the highest allowed EdgeModelTier, falling back to NONE.
 */
package com.dradedex.agent.core.edge

/**
 * HardwareProbe — 设备硬件探测接口。
 */
interface HardwareProbe {

    /** 采集硬件信息，返回不可变快照。 */
    fun probe(): HardwareSpec

    /** 快捷判断当前设备允许使用的最高档位。 */
    fun evaluateAllowedTier(): EdgeModelTier {
        val spec = probe()
        return when {
            // Checked first, so an 8 GB NPU device that passes both tests gets VLM_1_5B_FULL.
            spec.isEligibleFor1_5B  -> EdgeModelTier.VLM_1_5B_FULL
            spec.isEligibleFor0_3B  -> EdgeModelTier.POCKET_0_3B_CLASSIFIER
            else                    -> EdgeModelTier.NONE
        }
    }
}
