package com.dradedex.agent.ui.safegate

import android.content.Context
import android.os.CancellationSignal
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.risk.IrrevAction
import com.dradedex.agent.ui.theme.HanaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.dradedex.agent.ui.theme.hostedComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafeGateTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule
    val rules = host.second

    private val app: Context = ApplicationProvider.getApplicationContext()

    /** Test double for the phone's biometric prompt: answers each request with [answer]. */
    private class FakePrompt(
        val availability: BiometricAvailability,
        val answer: (BiometricGateRequest) -> BiometricAuthResult,
    ) : BiometricAuthenticator {
        val asked = mutableListOf<BiometricGateRequest>()
        override fun checkAvailability(context: Context) = availability
        override fun authenticate(
            context: Context,
            request: BiometricGateRequest,
            onResult: (BiometricAuthResult) -> Unit,
        ): CancellationSignal? {
            asked += request
            onResult(answer(request))
            return null
        }
    }

    @Test
    fun slideToAuthorizeRunsTheBiometricCheck() {
        val category = T3RiskClassifier.classify(IrrevAction.pay, "确认付款", "向商户付款 88 元")!!
        assertEquals(T3RiskCategory.PAYMENT, category)
        val prompt = FakePrompt(BiometricAvailability.BIOMETRIC_READY) {
            BiometricAuthResult.Success("biometric", it.challengeNonce)
        }
        var authorized: BiometricAuthResult.Success? = null
        compose.setContent {
            HanaTheme(dark = false) {
                BiometricSlideToAuthorize(
                    onAuthorized = { authorized = it }, onRejected = {},
                    title = "确认付款", riskDescription = "向商户付款 88 元",
                    riskCategory = category, authenticator = prompt,
                )
            }
        }
        compose.onNodeWithTag("t3-slide-thumb").performTouchInput { swipeRight(centerX, centerX + 3000f) }
        compose.waitUntil(5_000) { authorized != null }
        assertEquals("biometric", authorized!!.authType)
        assertEquals(category.labelZh, prompt.asked.single().subtitle)
    }

    @Test
    fun aRejectedGateCannotBeSlidOpen() {
        val prompt = FakePrompt(BiometricAvailability.BIOMETRIC_READY) { BiometricAuthResult.Success("biometric", it.challengeNonce) }
        var authorized: BiometricAuthResult.Success? = null
        compose.setContent {
            HanaTheme(dark = false) {
                BiometricSlideToAuthorize({ authorized = it }, {}, "确认付款", "向商户付款 88 元", authenticator = prompt)
            }
        }
        compose.onNodeWithTag("t3-safe-gate-reject").performClick()
        compose.onNodeWithTag("t3-slide-thumb").performTouchInput { swipeRight(centerX, centerX + 3000f) }
        compose.waitForIdle()
        assertNull(authorized)
        assertTrue(prompt.asked.isEmpty())
    }

    @Test
    fun riskClassifierOrder() {
        assertEquals(T3RiskCategory.ACCOUNT_DELETE, T3RiskClassifier.classify(title = "注销账号并转账"))
        assertEquals(T3RiskCategory.TRANSFER, T3RiskClassifier.classify(IrrevAction.pay, "Transfer 100"))
        assertEquals(T3RiskCategory.ACCOUNT_DELETE, T3RiskClassifier.classify(IrrevAction.delete, "删除这个账户"))
        assertEquals(T3RiskCategory.SECURITY_OVERRIDE, T3RiskClassifier.classify(title = "修改密码"))
        assertNull(T3RiskClassifier.classify(IrrevAction.send, "发消息"))
    }

    @Test
    fun gateFallbacksAndFailures() = runBlocking {
        // A short slide never prompts.
        val never = FakePrompt(BiometricAvailability.BIOMETRIC_READY) { error("no prompt expected") }
        val short = BiometricSafeGateController(never).authorize(app, "", T3RiskCategory.PAYMENT, "", 0.5f)
        assertTrue(short is BiometricAuthResult.Canceled)
        assertTrue(never.asked.isEmpty())

        // Nothing enrolled: the slide alone passes only under the unenrolled fallback.
        val unenrolled = FakePrompt(BiometricAvailability.NONE_ENROLLED) {
            BiometricAuthResult.Unavailable(BiometricAvailability.NONE_ENROLLED, "no biometrics")
        }
        val lenient = BiometricSafeGateController(unenrolled, BiometricFallbackPolicy.ALLOW_SLIDE_ONLY_IF_UNENROLLED)
        val passed = lenient.authorize(app, "", T3RiskCategory.TRANSFER, "", 0.9f)
        assertEquals("slide_fallback_unenrolled", (passed as BiometricAuthResult.Success).authType)
        assertTrue(unenrolled.asked.isEmpty())
        val strict = BiometricSafeGateController(unenrolled)
        val refused = strict.authorize(app, "", T3RiskCategory.TRANSFER, "", 0.9f)
        assertEquals("no biometrics", refused.message)
        assertEquals(BiometricGatePhase.ERROR, strict.phase)

        // A success that answers another challenge is refused.
        val replay = FakePrompt(BiometricAvailability.BIOMETRIC_READY) { BiometricAuthResult.Success("biometric", "stale") }
        val gate = BiometricSafeGateController(replay)
        assertTrue(gate.authorize(app, "", T3RiskCategory.PAYMENT, "", 1f) is BiometricAuthResult.Failed)
        assertNull(gate.lastSuccess)

        // A canceled prompt locks the slide again so the user can retry.
        val cancel = BiometricSafeGateController(FakePrompt(BiometricAvailability.BIOMETRIC_READY) { BiometricAuthResult.Canceled() })
        assertTrue(cancel.authorize(app, "", T3RiskCategory.PAYMENT, "", 1f) is BiometricAuthResult.Canceled)
        assertEquals(BiometricGatePhase.SLIDE_LOCKED, cancel.phase)
    }
}
