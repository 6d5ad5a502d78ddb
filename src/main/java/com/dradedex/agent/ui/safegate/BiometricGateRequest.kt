/*
 * Holds the prompt text and options for one gate check, and gives each request a fresh random
 * challenge nonce unless the caller passes one in.
 */
package com.dradedex.agent.ui.safegate

import java.security.SecureRandom
import java.util.Base64

/** 生物验证安全门请求（纯展示与约束参数）。 */
data class BiometricGateRequest(
    val title: String,
    val subtitle: String,
    val description: String,
    val riskCategory: T3RiskCategory = T3RiskCategory.PAYMENT,
    val negativeButtonText: String = "取消",
    /** 是否允许系统锁屏凭证（PIN/图案/密码）降级。默认允许。 */
    val allowDeviceCredentialFallback: Boolean = true,
    /**
     * 安全挑战随机字节（Base64 URL-safe，无 padding）。
     * 回调中校验 [BiometricAuthResult.Success.attestedNonce] 一致。
     */
    val challengeNonce: String = generateChallengeNonce()
) {
    companion object {
        /**
         * One SecureRandom instance is shared by every nonce this companion generates.
         */
        private val rng = SecureRandom()
        fun generateChallengeNonce(): String {
            // Sixteen random bytes encode to a 22-character URL-safe string, since padding is
            // dropped.
            val bytes = ByteArray(16)
            rng.nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }
    }
}
