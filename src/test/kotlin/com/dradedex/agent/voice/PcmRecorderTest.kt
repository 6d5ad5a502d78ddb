package com.dradedex.agent.voice

import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import stubs.ToneSpeech

@RunWith(RobolectricTestRunner::class)
class PcmRecorderTest {
    @After
    fun clear() = ShadowAudioRecord.clearSource()

    /** Plays [pcm] into the microphone, then silence. */
    private fun microphone(pcm: ShortArray) {
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (at < pcm.size) pcm[at++] else 0
                return sizeInShorts
            }
        })
    }

    @Test
    fun recordsChunksOfTheMicrophone() = runBlocking {
        val pcm = ToneSpeech.say("ok")
        microphone(pcm)
        val chunk = 16_000 * PcmRecorder.CHUNK_MS / 1000
        val chunks = PcmRecorder().chunks().take(pcm.size / chunk + 1).toList()
        assertTrue(chunks.all { it.size == chunk })
        assertEquals("ok", ToneSpeech.hear(chunks.flatMap { it.toList() }.toShortArray()))
    }

    @Test
    fun autoGainRaisesQuietSpeechAndLeavesTheWords() = runBlocking {
        val pcm = ToneSpeech.say("go", amplitude = 1_500)
        microphone(pcm)
        val chunks = PcmRecorder(autoGain = true).chunks().take(pcm.size / 1_600 + 1).toList()
        val all = chunks.flatMap { it.toList() }.toShortArray()
        assertTrue(all.maxOf { it.toInt() } > 4_000)
        assertEquals("go", ToneSpeech.hear(all))
    }
}
