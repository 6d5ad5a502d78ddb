package com.dradedex.agent.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceSpeakerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val levels = mutableListOf<Float>()

    private fun tts(): ShadowTextToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /** The alert is spoken aloud, its loudness feeds the level, and hold-to-talk stops it. */
    @Test
    fun speaksAlertAndStops() {
        val speaker = VoiceSpeaker(context) { levels += it }
        speaker.speak("Need your help")
        // Asked before the engine is ready: spoken once it is.
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        ShadowLooper.idleMainLooper()
        assertEquals("Need your help", tts().lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts().queueMode)

        // A loud 16-bit chunk of the speech raises the level.
        val loud = ByteArray(320) { if (it % 2 == 0) 0x40 else 0x1F } // 0x1F40 = 8000
        tts().utteranceProgressListener.onAudioAvailable("u", loud)
        assertEquals(1f, levels.last(), 0.01f)

        speaker.stop()
        assertTrue(tts().isStopped)
        assertEquals(0f, levels.last())

        speaker.shutdown()
        assertTrue(tts().isShutdown)
    }

    @Test
    fun stopBeforeTheEngineIsReadyDropsTheWaitingAlert() {
        val speaker = VoiceSpeaker(context) { levels += it }
        speaker.speak("Need your help")
        speaker.stop()
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        assertNull(tts().lastSpokenText)
        // Finished speech drops the level back to silence.
        speaker.speak("again")
        tts().utteranceProgressListener.onDone("u")
        assertEquals(0f, levels.last())
    }
}
