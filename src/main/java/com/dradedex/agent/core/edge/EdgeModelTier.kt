package com.dradedex.agent.core.edge

/**
 * 端侧 Reflex 模型档位。
 *
 *   NONE                  — 硬件不足，reflex 不可用
 *   POCKET_0_3B_CLASSIFIER — ≥ 3.5 GB RAM，轻量分类模型
 *   VLM_1_5B_FULL         — ≥ 7.5 GB RAM + NPU，完整 1.5B 模型
 */
enum class EdgeModelTier {
    /** 硬件不满足 reflex 要求：reflex 层不可用。 */
    NONE,
    /** 0.3B 分类器模型。 */
    POCKET_0_3B_CLASSIFIER,
    /** 1.5B 全功能模型。 */
    VLM_1_5B_FULL,
}
