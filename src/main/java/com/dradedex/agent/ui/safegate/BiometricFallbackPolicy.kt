package com.dradedex.agent.ui.safegate

/**
 * T3 生物验证降级策略。
 *
 * - [REQUIRE_DEVICE_AUTH]: 始终交由系统生物特征/凭证验证（默认）。
 * - [ALLOW_SLIDE_ONLY_IF_UNENROLLED]: 未录入生物特征、无硬件或系统不可用时，仅凭滑动即放行。
 */
enum class BiometricFallbackPolicy {
    REQUIRE_DEVICE_AUTH,
    /**
     * Authorizes without calling authenticate; the result reuses the request's own nonce.
     */
    ALLOW_SLIDE_ONLY_IF_UNENROLLED
}
