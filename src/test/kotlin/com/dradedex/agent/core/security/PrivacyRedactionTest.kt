package com.dradedex.agent.core.security

import com.dradedex.agent.core.privacy.PocketPrivacyGuard
import com.dradedex.agent.core.uistate.UiElement
import com.dradedex.agent.core.uistate.VisibleTextLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Privacy redaction of what the agent reads off screens, before any of it leaves the phone. */
@RunWith(RobolectricTestRunner::class)
class PrivacyRedactionTest {
    @Test
    fun screensAndTextAreRedacted() {
        HybridPrivacyFirewall.reset()
        val text = "Call 13812345678 and send the code"
        val r = HybridPrivacyFirewall.sanitizeText(text, "com.example.chat", force = true)
        assertFalse(r.sanitizedText, r.sanitizedText.contains("13812345678"))
        assertTrue(SensitiveCategory.PHONE in r.detectedCategories)
        // The placeholder maps back to the number only inside the phone.
        assertTrue(r.maskedEntities.values.contains("13812345678"))

        // A password field and a line with a phone number are masked on the picture.
        val secret = UiElement("@e1", "textbox", "Password", 500, 500, listOf(100, 400, 900, 460), editable = true, secret = true)
        val regions = HybridPrivacyFirewall.planVisualRedactions(
            listOf(VisibleTextLine("Phone 13812345678", listOf(100, 600, 900, 640), 0.9f)), listOf(secret), "com.example.chat", force = true,
        )
        assertTrue(regions.any { it.category == SensitiveCategory.PASSWORD })
        assertTrue(regions.any { it.category == SensitiveCategory.PHONE })

        // The pocket guard leaves ordinary apps alone unless forced; a notes app counts as sensitive.
        assertEquals(text, PocketPrivacyGuard.sanitizeText(text, "com.example.weather"))
        assertFalse(PocketPrivacyGuard.sanitizeText(text, "com.example.weather", force = true).contains("13812345678"))
        assertFalse(PocketPrivacyGuard.sanitizeText(text, "com.example.notes").contains("13812345678"))
    }
}
