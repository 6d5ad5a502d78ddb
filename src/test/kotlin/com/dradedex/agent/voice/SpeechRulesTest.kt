package com.dradedex.agent.voice

import com.dradedex.agent.settings.Provider
import com.dradedex.agent.settings.ProviderConfig
import kotlinx.coroutines.flow.emptyFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The resolver's and the hold machine's rules. */
class SpeechRulesTest {
    private val ok = SystemCapability(available = true, onDevice = true)
    private val none = SystemCapability(available = false, onDevice = false)
    private val p = Provider("p1", "p1", ProviderConfig.Kind.OpenAiCompat, "http://127.0.0.1:1/v1")

    @Test
    fun resolverPicksTheEngineOrNamesWhyNot() {
        fun r(c: SpeechChoice, cap: SystemCapability = ok) = SpeechResolver.resolve(c, cap, listOf(p))
        assertEquals(SpeechEngineSpec.System(true), r(SpeechChoice.Auto))
        assertEquals(SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.NoSystemNoModel), r(SpeechChoice.Auto, none))
        assertEquals(SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.SystemGone), r(SpeechChoice.System, none))
        assertEquals(SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.SystemNoResponse), r(SpeechChoice.System, ok.copy(silent = true)))
        assertEquals(SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.Off), r(SpeechChoice.Off))
        assertEquals(SpeechEngineSpec.Doubao("r"), r(SpeechChoice.Doubao("r"), none))
        assertEquals(SpeechEngineSpec.Provider(p, "whisper-1", Transcriber.Method.Transcriptions), r(SpeechChoice.Provider("p1", "whisper-1")))
        assertEquals(Transcriber.Method.ChatAudio, (r(SpeechChoice.Provider("p1", "qwen-omni")) as SpeechEngineSpec.Provider).method)
        assertEquals(SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.ProviderGone), r(SpeechChoice.Provider("gone", "m")))
    }

    private class Session : SpeechSession {
        var released = false
        var cancelled = false
        override val live = true
        override val events = emptyFlow<SpeechEvent>()
        override fun release() { released = true }
        override fun cancel() { cancelled = true }
    }

    @Test
    fun holdMachineRules() {
        var now = 0L
        val hold = HoldToTalk({ now }, 60_000L, 200L)

        // A tap shorter than the debounce ends without text.
        var s = Session().also(hold::press)
        now = 100; hold.release()
        assertTrue(s.cancelled)
        assertEquals(HoldToTalk.State.Problem(null), hold.state.value)

        // Dragging past the threshold arms cancel; releasing then drops the session.
        hold.reset(); now = 0; s = Session().also(hold::press)
        hold.drag(80f, 60f); now = 1_000; hold.release()
        assertTrue(s.cancelled)
        assertEquals(HoldToTalk.State.Idle, hold.state.value)

        // The recognizer may finish while the finger is down: the text waits for the release.
        hold.reset(); now = 0; s = Session().also(hold::press)
        hold.onEvent(SpeechEvent.Partial("hi"))
        hold.onEvent(SpeechEvent.Final(" hi all "))
        assertEquals(true, (hold.state.value as HoldToTalk.State.Listening).ended)
        now = 1_000; hold.release()
        assertEquals(HoldToTalk.State.Done("hi all"), hold.state.value)

        // The recording is cut at the cap, then converts; an empty result is no match.
        hold.reset(); now = 0; s = Session().also(hold::press)
        now = 60_000; hold.onEvent(SpeechEvent.Level(0.5f))
        assertTrue(s.released)
        assertEquals(HoldToTalk.State.Converting(""), hold.state.value)
        hold.onEvent(SpeechEvent.Final(""))
        assertEquals(HoldToTalk.State.Problem(null), hold.state.value)

        // A failure ends the press with its reason.
        hold.reset(); now = 0; Session().also(hold::press)
        hold.onEvent(SpeechEvent.Failed(SpeechFailure.Busy))
        assertEquals(HoldToTalk.State.Problem(SpeechFailure.Busy), hold.state.value)
    }

    @Test
    fun joinAddsSpokenTextToTheComposer() {
        assertEquals("hello", HoldToTalk.join("  ", " hello "))
        assertEquals("Hi there", HoldToTalk.join("Hi", "there"))
        assertEquals("Hi there", HoldToTalk.join("Hi ", "there"))
        assertEquals("你好世界", HoldToTalk.join("你好", "世界"))
        assertEquals("note", HoldToTalk.join("note", "  "))
    }
}
