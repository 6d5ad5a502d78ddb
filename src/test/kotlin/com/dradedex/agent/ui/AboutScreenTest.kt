package com.dradedex.agent.ui

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dradedex.agent.about.Changelog
import com.dradedex.agent.about.UpdateRelease
import com.dradedex.agent.about.UpdateState
import com.dradedex.agent.about.UpdateStatus
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutScreenTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule
    val rules = host.second

    @Test
    fun aboutShowsVersionChangelogLinksFeedbackAndLicences() {
        val opened = mutableListOf<String>()
        var licences = 0
        var diagnosticsAsked = 0
        compose.setContent {
            HanaTheme(dark = false) {
                AboutScreen(
                    "0.2.0", "62702dd", true, "https://issues.example/new?body=x",
                    { opened += it }, { true }, { licences++ }, {},
                    { diagnosticsAsked++; "device: test phone" },
                )
            }
        }
        compose.onNodeWithTag("about-version").assertTextContains("v0.2.0 (62702dd)")

        // The changelog sheet lists the newest version first.
        compose.onNodeWithText(AboutCopy.CHANGELOG).performScrollTo().performClick()
        compose.onNodeWithText("${Changelog.entries.first().version} · ${Changelog.entries.first().date}").assertExists()
        compose.onNodeWithText("OK").performClick()

        // The repository link goes to the caller.
        compose.onNodeWithText(AboutCopy.REPO).performScrollTo().performClick()
        assertEquals(listOf("https://code.example/hana-agent"), opened)

        // Feedback: the diagnostics are made only on request, then the report link opens.
        compose.onNodeWithText(AboutCopy.FEEDBACK).performScrollTo().performClick()
        assertEquals(0, diagnosticsAsked)
        compose.onNodeWithText("Copy diagnostics").performClick()
        compose.onNodeWithTag("about-diagnostics").assertTextContains("device: test phone")
        assertEquals(1, diagnosticsAsked)
        compose.onNodeWithText("Report a problem").performClick()
        assertEquals("https://issues.example/new?body=x", opened.last())

        compose.onNodeWithText("Open-source licences").performScrollTo().performClick()
        assertEquals(1, licences)
    }

    @Test
    fun groupSheetSavesTheQrCodeAndReportsFailure() {
        var result = false
        compose.setContent {
            HanaTheme(dark = false) { AboutScreen("0.2.0", "c", false, "u", {}, { result }, {}, {}, { "" }) }
        }
        compose.onNodeWithText(AboutCopy.GROUP).performScrollTo().performClick()
        compose.onNodeWithTag("about-group-qr").assertExists()
        compose.onNodeWithText("Save image").performClick()
        compose.onNodeWithText("Could not save the image").assertExists()
        result = true
        compose.onNodeWithText("Save image").performClick()
        compose.onNodeWithText("Saved to Pictures").assertExists()
    }

    @Test
    fun updateDotAndSettingsValueFollowTheWaitingUpdate() {
        val none = UpdateState(status = UpdateStatus.UpToDate, latest = UpdateRelease("0.2.0"))
        val waiting = UpdateState(status = UpdateStatus.Available, update = UpdateRelease("0.3.0"))
        assertFalse(AboutCopy.drawerDot(none))
        assertTrue(AboutCopy.drawerDot(waiting))
        assertEquals("v0.2.0", AboutCopy.settingsValue(null, "0.2.0"))
        assertEquals("0.3.0 available", AboutCopy.settingsValue("0.3.0", "0.2.0"))
    }
}
