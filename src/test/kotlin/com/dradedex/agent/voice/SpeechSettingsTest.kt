package com.dradedex.agent.voice

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeechSettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The speech model page picks the engine and stores its credentials. */
    @Test
    fun choosesEngineAndStoresCredentials() {
        val settings = SpeechSettings.get(context)
        assertEquals(SpeechChoice.Auto, settings.choice.value)
        assertNull(settings.doubaoCredentials())

        settings.setChoice(SpeechChoice.Doubao(DoubaoProtocol.CONCURRENT))
        settings.setDoubaoCredentials(DoubaoCredentials(appId = " app ", accessKey = "secret"))

        val again = SpeechSettings.get(context)
        assertEquals(SpeechChoice.Doubao(DoubaoProtocol.CONCURRENT), again.choice.value)
        val stored = again.doubaoCredentials()!!
        assertEquals("app", stored.appId)
        assertEquals("secret", stored.accessKey)
        // Stored as JSON in the app's preferences, read back the same way.
        val raw = context.getSharedPreferences("speech", Context.MODE_PRIVATE).getString("choice", null)!!
        assertTrue(raw, raw.contains("doubao") && raw.contains(DoubaoProtocol.CONCURRENT))

        settings.setChoice(SpeechChoice.Provider("p1", "whisper-1"))
        assertEquals(SpeechChoice.Provider("p1", "whisper-1"), settings.choice.value)
    }

    @Test
    fun incompleteOrMixedCredentialsCountAsNone() {
        val settings = SpeechSettings.get(context)
        settings.setDoubaoCredentials(DoubaoCredentials(appId = "app"))
        assertNull(settings.doubaoCredentials())
        settings.setDoubaoCredentials(DoubaoCredentials(apiKey = "k", appId = "app", accessKey = "a"))
        assertNull(settings.doubaoCredentials())
        settings.setDoubaoCredentials(DoubaoCredentials(apiKey = "k"))
        assertEquals("k", settings.doubaoCredentials()!!.apiKey)
    }

    @Test
    fun systemRecognizerSilenceIsRememberedUntilItAnswersOrIsPickedAgain() {
        val settings = SpeechSettings.get(context)
        settings.noteSystemSilent()
        assertTrue(settings.systemSilent.value)
        settings.noteSystemAnswered("com.example/.Recognizer")
        assertFalse(settings.systemSilent.value)
        assertEquals("com.example/.Recognizer", settings.systemService)

        settings.noteSystemSilent()
        settings.setChoice(SpeechChoice.Off)
        assertTrue(settings.systemSilent.value)
        settings.setChoice(SpeechChoice.System)
        assertFalse(settings.systemSilent.value)
    }
}
