package com.dradedex.agent.voice

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.settings.newStore
import com.dradedex.agent.ui.MainActivity
import com.dradedex.agent.ui.VoiceCopy
import com.dradedex.agent.useStandInAsMain
import com.dradedex.agent.waitUntil
import java.time.Duration
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStandIn
import stubs.DoubaoAsrServer
import stubs.ModelServer
import stubs.ToneSpeech
import stubs.TranscriptionServer

/** Hold to talk through VoiceInput, for each engine, into the composer's text. */
@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val settings = SpeechSettings.get(app)
    private var now = 0L
    private val hold = HoldToTalk({ now }, 60_000L, 200L)

    private fun provider(id: String, baseUrl: String) = Provider(id, id, ProviderConfig.Kind.OpenAiCompat, baseUrl)
    private fun store(vararg providers: Pair<Provider, String>) =
        newStore(Files.createTempDirectory("voice").toFile()).apply {
            providers.forEach { (p, key) -> saveProvider(p, listOf(key), tested = true) }
        }

    @After
    fun clear() {
        ShadowAudioRecord.clearSource()
        DoubaoTransport.endpoint = DoubaoProtocol.ENDPOINT
    }

    /** Plays [text] as speech into the microphone, then silence; the latch opens once it is all read. */
    private fun microphone(text: String): CountDownLatch {
        val pcm = ToneSpeech.say(text)
        val done = CountDownLatch(1)
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (at < pcm.size) pcm[at++] else 0
                if (at >= pcm.size) done.countDown()
                return sizeInShorts
            }
        })
        return done
    }

    private fun talk(session: SpeechSession, heard: suspend () -> Unit): HoldToTalk.State = runBlocking {
        hold.press(session)
        val collector = launch { session.events.collect(hold::onEvent) }
        withTimeout(20_000) {
            heard()
            now = 1_500
            hold.release()
            hold.state.first { it is HoldToTalk.State.Done || it is HoldToTalk.State.Problem }
        }.also { collector.cancel() }
    }

    @Test
    fun doubaoStreamsTheWordsIntoTheComposer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        DoubaoAsrServer(apiKey = "key-1").use { server ->
            DoubaoTransport.endpoint = server.endpoint
            settings.setChoice(SpeechChoice.Doubao(DoubaoProtocol.DURATION))
            settings.setDoubaoCredentials(DoubaoCredentials(apiKey = "key-1"))
            microphone("hello")
            val input = VoiceInput(app, settings, store())
            val state = talk(input.start("en-US")) {
                // Live partial text arrives while the finger is still down.
                hold.state.first { (it as? HoldToTalk.State.Listening)?.partial == "hello" }
            }
            assertEquals(HoldToTalk.State.Done("hello"), state)
            assertEquals("Say hello", HoldToTalk.join("Say", (state as HoldToTalk.State.Done).text))
        }
    }

    @Test
    fun providerTranscribesTheRecordingOnRelease() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        TranscriptionServer("sk-1").use { server ->
            val p = provider("p1", server.baseUrl)
            settings.setChoice(SpeechChoice.Provider("p1", "whisper-1"))
            val done = microphone("hey you")
            val state = talk(VoiceInput(app, settings, store(p to "sk-1")).start("zh-CN")) {
                assertTrue(done.await(10, TimeUnit.SECONDS))
            }
            assertEquals(HoldToTalk.State.Done("hey you"), state)
            assertEquals(mapOf("model" to "whisper-1", "language" to "zh", "response_format" to "json"), server.requests.single())
        }
    }

    @Test
    fun systemRecognizerGivesItsResult() {
        useSystemRecognizer()
        val input = VoiceInput(app, settings, store())
        assertEquals(SpeechEngineSpec.System(true), input.spec())
        val session = input.start("en-US")
        hold.press(session)
        ShadowLooper.idleMainLooper()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("en-US", recognizer.lastRecognizerIntent.getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE))
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnPartialResults(results("good"))
        now = 1_000
        hold.release()
        ShadowLooper.idleMainLooper()
        recognizer.triggerOnResults(results("good morning"))
        runBlocking { session.events.collect(hold::onEvent) }
        assertEquals(HoldToTalk.State.Done("good morning"), hold.state.value)
        assertEquals(false, settings.systemSilent.value)
    }

    @Test
    fun aReleaseBeforeTheRecognizerAnswersEndsTheSession() {
        useSystemRecognizer()
        val session = VoiceInput(app, settings, store()).start("en-US")
        hold.press(session)
        ShadowLooper.idleMainLooper()
        val listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        now = 1_000
        hold.release()
        // The recognizer stays silent past its three seconds after the release.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertTrue(listening === ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        runBlocking { withTimeout(5_000) { session.events.collect(hold::onEvent) } }
        assertEquals(HoldToTalk.State.Problem(SpeechFailure.Unavailable(SpeechEngineSpec.Why.SystemNoResponse)), hold.state.value)
        assertEquals(false, settings.systemSilent.value)
    }

    @Test
    fun withoutTheMicrophonePermissionItFailsAsNoPermission() {
        settings.setChoice(SpeechChoice.Doubao(DoubaoProtocol.DURATION))
        val session = VoiceInput(app, settings, store()).start()
        hold.press(session)
        runBlocking { session.events.collect(hold::onEvent) }
        assertEquals(HoldToTalk.State.Problem(SpeechFailure.NoPermission), hold.state.value)
    }

    @Test
    fun doubaoWithoutCredentialsIsNotConfigured() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        settings.setChoice(SpeechChoice.Doubao(DoubaoProtocol.DURATION))
        val events = runBlocking { VoiceInput(app, settings, store()).start().events.first() }
        assertEquals(SpeechEvent.Failed(SpeechFailure.Unavailable(SpeechEngineSpec.Why.DoubaoNotConfigured)), events)
    }

    @Test
    fun refusedKeysEndAsProviderFailures() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        DoubaoAsrServer(apiKey = "key-1").use { server ->
            DoubaoTransport.endpoint = server.endpoint
            settings.setChoice(SpeechChoice.Doubao(DoubaoProtocol.DURATION))
            settings.setDoubaoCredentials(DoubaoCredentials(apiKey = "other"))
            microphone("x")
            val first = runBlocking { withTimeout(10_000) { VoiceInput(app, settings, store()).start().events.first { it is SpeechEvent.Failed } } }
            val refused = ((first as SpeechEvent.Failed).why as SpeechFailure.Provider).error
            assertEquals(401, (refused as DoubaoTransport.Refused).code)
        }
        TranscriptionServer("sk-1").use { server ->
            settings.setChoice(SpeechChoice.Provider("p1", "whisper-1"))
            val done = microphone("no")
            val state = talk(VoiceInput(app, settings, store(provider("p1", server.baseUrl) to "sk-bad")).start()) {
                assertTrue(done.await(10, TimeUnit.SECONDS))
            }
            val why = ((state as HoldToTalk.State.Problem).why as SpeechFailure.Provider).error
            assertEquals("HTTP 401: invalid api key", why.message)
        }
    }

    /** From the chat: a refused speech key puts the failure's words up over the chat, as the capsule does. */
    @Test
    fun aRefusedKeyShowsItsFailureInTheChat() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        AndroidKeyStoreStandIn.install()
        ModelServer(key = "sk-test").use { model -> TranscriptionServer("sk-1").use { server ->
            val providers = (app as HanaApp).providers.apply { useStandInAsMain(model.baseUrl + "/v1") }
            providers.saveProvider(provider("p1", server.baseUrl), listOf("sk-bad"), tested = true)
            settings.setChoice(SpeechChoice.Provider("p1", "whisper-1"))
            val done = microphone("no")
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.onNodeWithTag("composer-voice").performTouchInput { down(center) }
                assertTrue(done.await(10, TimeUnit.SECONDS))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                compose.onNodeWithTag("composer-voice").performTouchInput { up() }
                val words = VoiceCopy.failure(SpeechFailure.Provider(RuntimeException("HTTP 401: invalid api key")))
                waitUntil(step = { compose.waitForIdle() }) { ShadowToast.getTextOfLatestToast() == words }
            }
        } }
    }

    /** The phone's system recognizer, with the microphone granted, as the chosen engine. */
    private fun useSystemRecognizer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = ComponentName("com.example.asr", "com.example.asr.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        settings.setChoice(SpeechChoice.System)
    }

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }
}
