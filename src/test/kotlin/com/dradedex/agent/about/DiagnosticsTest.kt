package com.dradedex.agent.about

import android.content.Context
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.shell.HelperRestoreReport
import com.dradedex.agent.settings.ChatGptSignInFailureRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun snapshot() = DiagnosticsSnapshot(
        generatedAtMs = 0L,
        app = DiagnosticsSnapshot.App("0.2.0", "62702dd", null, "System (en-US)"),
        device = DiagnosticsSnapshot.Device("Google", "Pixel 8", "15", 35, listOf("arm64-v8a"), "Ready"),
        setup = null,
        phone = DiagnosticsSnapshot.Phone(null, true, listOf("192.0.2.7:37001"), mapOf("pairing" to 4), 4, true,
            "connect refused, token=abcd1234efgh", "owner; 1 app copies", "Ready", null),
        recovery = DiagnosticsSnapshot.Recovery(null, false, null, null, HelperRestoreReport(0, 0, 0), null),
        models = DiagnosticsSnapshot.Models(
            providers = listOf(DiagnosticsSnapshot.Provider("OpenAi", "https://api.example.com/v1?key=sk-secret0123456789abcdef", 12)),
            main = DiagnosticsSnapshot.RoleModel("big-model", "https://api.example.com:8443/v1"),
            vision = null, light = null, chatGptSignedIn = false,
            chatGptTokenFailure = ChatGptSignInFailureRecord(0L, "refresh", "401", "expired for me@mail.example"),
            chatGptAccountFailure = null,
        ),
        recentRuns = listOf(DiagnosticsSnapshot.Run(0L, "Done", null, true, 7, "big-model")),
        updates = DiagnosticsSnapshot.Update("Available", "0.3.0", "0.3.0"),
        speech = null,
    )

    @Test
    fun diagnosticsTextShowsEverySectionWithHostsOnlyAndSecretsMasked() {
        val text = Diagnostics.render(snapshot())
        listOf("## App", "## Device", "## Setup", "## Phone", "## Recovery", "## Models", "## Recent runs", "## Updates", "## Speech")
            .forEach { assertTrue(it, text.contains(it)) }
        assertTrue(text.contains("- version: 0.2.0 (62702dd)"))
        assertTrue(text.contains("- provider OpenAi: api.example.com, 12 models"))
        assertTrue(text.contains("- main: big-model @ api.example.com:8443"))
        assertTrue(text.contains("- 1970-01-01 00:00:00 UTC: Done, 7 steps, judged yes, model big-model"))
        assertTrue(text.contains("- helper restores: none"))
        assertTrue(text.contains("- ChatGPT token failure: refresh 401 at 1970-01-01 00:00:00 UTC: expired for [email]"))
        assertTrue(text.contains("- shell error: connect refused, token=***"))
        assertTrue(text.contains("- pending: 0.3.0"))
        assertTrue(text.contains("## Speech\n- unreadable"))
        assertFalse(text.contains("sk-secret"))
    }

    @Test
    fun sanitizeMasksKeysTokensCredentialsMailAndPhones() {
        assertEquals("Authorization: ***", Diagnostics.sanitize("Authorization: Bearer abcdefgh12345"))
        assertEquals("Bearer ***", Diagnostics.sanitize("Bearer abcdefgh12345"))
        assertEquals("https://***@host.example/x", Diagnostics.sanitize("https://bob:pw@host.example/x"))
        assertEquals("{\"api_key\": \"***\"}", Diagnostics.sanitize("{\"api_key\": \"k-1\"}"))
        assertEquals("call [phone] or [email]", Diagnostics.sanitize("call +86 13812345678 or a.b@c.example"))
        assertEquals("key ***", Diagnostics.sanitize("key AIzaSyA1234567890abcdefghijklmnopqrstu"))
        assertEquals("build 62702dd at 1734500000000", Diagnostics.sanitize("build 62702dd at 1734500000000"))
        assertEquals("?", Diagnostics.host("not a url at all"))
        assertEquals("10.0.2.2:11434", Diagnostics.host("10.0.2.2:11434/v1"))
    }

    @Test
    fun feedbackLinkOpensANewIssueHoldingTheDevice() {
        val url = HanaLinks.issueUrl(HanaLinks.Device("Google", "Pixel 8", "15", 35, "0.2.0", "62702dd"))
        assertTrue(url.startsWith(HanaLinks.ISSUES + "?body="))
        assertFalse(url.contains(' '))
        val body = URLDecoder.decode(url.substringAfter("body="), "UTF-8")
        assertTrue(body.contains("- Device: Google Pixel 8\n- Android: 15 (SDK 35)\n- Hana: 0.2.0 (62702dd)"))
    }

    @Test
    fun groupQrImageIsSavedAsPngUnderPicturesHana() {
        val resolver = shadowOf(context.contentResolver)
        val bytes = ByteArrayOutputStream()
        resolver.registerOutputStream(
            android.net.Uri.parse(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString() + "/1"), bytes,
        )
        assertTrue(QrImage.saveToPictures(context))
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Pictures/Hana", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals(QrImage.FILE_NAME, values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertTrue(bytes.size() > 0)
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
    }
}
