package com.dradedex.agent.capsule

import android.Manifest
import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.i18n.ResourceTexts
import com.dradedex.agent.i18n.UiText
import com.dradedex.agent.takeover.Takeover
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import com.dradedex.agent.voice.HoldToTalk
import com.dradedex.agent.voice.SpeechEngineSpec
import com.dradedex.agent.voice.SpeechEvent
import com.dradedex.agent.voice.SpeechSession
import com.dradedex.agent.voice.VoiceSource
import com.dradedex.agent.waitUntil
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

/** Acting from the expanded card, and holding the capsule to talk. */
@RunWith(RobolectricTestRunner::class)
class CapsuleCardTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule
    val rules = host.second

    @Before fun texts() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        UiText.source = ResourceTexts { app.resources }
    }

    @After fun clear() { UiText.source = null }

    /** Every card action, as "name(args)". */
    private class Recorder : CardActions {
        val calls = mutableListOf<String>()
        override fun send() { calls += "send" }
        override fun collapse() { calls += "collapse" }
        override fun stop(runKey: String) { calls += "stop($runKey)" }
        override fun resume(runKey: String) { calls += "resume($runKey)" }
        override fun takeOver(runKey: String) { calls += "takeOver($runKey)" }
        override fun approve(runKey: String, requestKey: Int) { calls += "approve($runKey,$requestKey)" }
        override fun decline(runKey: String, requestKey: Int) { calls += "decline($runKey,$requestKey)" }
        override fun answer(runKey: String, text: String) { calls += "answer($runKey,$text)" }
        override fun openInput() { calls += "openInput" }
        override fun captureScreen() { calls += "captureScreen" }
        override fun dropScreen() { calls += "dropScreen" }
        override fun zoom(on: Boolean) { calls += "zoom($on)" }
        override fun openHana(conversationId: String) { calls += "openHana($conversationId)" }
        override fun loadEarlier() { calls += "loadEarlier" }
        override fun draft(text: String) { calls += "draft($text)" }
        override fun freshChat(fresh: Boolean) { calls += "freshChat($fresh)" }
    }

    private fun run(state: TaskState, stage: Takeover.Stage = Takeover.Stage.None) =
        CardRun(CapsuleRun("r1", "c1", state, stage, "book a table"), CapsuleKind.NeedAnswer, "Which time?")

    @Test
    fun expandedCardAnswersTakesOverSteersAndOpensHana() {
        val actions = Recorder()
        val question = run(TaskState.WaitingInput("Which time?", listOf("7pm", "8pm")))
        var view by mutableStateOf<CardView>(CardView.Detail(question, CapsuleCards.content(question)))
        var ui by mutableStateOf(CardInputUi())
        compose.setContent {
            HanaTheme(dark = false) {
                CapsuleCard(view, null, false, actions, { null }, ui, null, 600.dp, {})
            }
        }
        // A question is answered with one of its options; the card offers typing an answer too.
        compose.onNodeWithText("8pm").performClick()
        assertEquals("answer(r1,8pm)", actions.calls.last())
        compose.onNodeWithText(CardCopy.BACK_TO_HANA).performClick()
        assertEquals("openHana(c1)", actions.calls.last())

        // A run waiting for the user's hands offers taking over.
        val waiting = run(TaskState.WaitingTakeover("Sign in please", "login"), Takeover.Stage.Waiting)
        view = CardView.Detail(waiting, CapsuleCards.content(waiting))
        compose.onNodeWithText(CardCopy.TAKE_OVER).performClick()
        assertEquals("takeOver(r1)", actions.calls.last())

        // With no run the idle chat starts a task: typed words go to the draft, then send.
        view = CardView.Chat(null)
        compose.onNodeWithTag("capsule-thread").assertExists()
        compose.onNodeWithText(CardCopy.SEND).performClick()
        assertEquals("openInput", actions.calls.last())
        ui = CardInputUi(open = true)
        compose.onNodeWithTag("capsule-input").performTextInput("order coffee")
        assertEquals("draft(order coffee)", actions.calls.last())
        ui = CardInputUi(open = true, draft = "order coffee")
        compose.onNodeWithText(CardCopy.SEND).performClick()
        assertEquals("send", actions.calls.last())
        assertEquals(CardInputKind.Start, CapsuleCards.input(view)?.kind)
    }

    @Test
    fun aThreadLongerThanTheCardShowsItsNewestTurn() {
        val thread = ChatThread((1..40).map { ThreadItem.Answer("a$it", "answer $it") })
        compose.setContent {
            HanaTheme(dark = false) { CapsuleCard(CardView.Chat(null), null, false, Recorder(), { null }, CardInputUi(), thread, 300.dp, {}) }
        }
        compose.onNodeWithText("answer 40").assertIsDisplayed()
    }

    /** A voice whose every session hears [words] and, when it [answers], gives them once released. */
    private class Voice(private val words: String, private val answers: Boolean = true) : VoiceSource {
        override fun spec(): SpeechEngineSpec = SpeechEngineSpec.System(onDevice = true)
        override fun start(language: String?): SpeechSession {
            val events = Channel<SpeechEvent>(Channel.UNLIMITED)
            events.trySend(SpeechEvent.Partial(words.substringBefore(' ')))
            return object : SpeechSession {
                override val live = true
                override val events = events.receiveAsFlow()
                override fun release() { if (answers) events.trySend(SpeechEvent.Final(words)) }
                override fun cancel() { events.close() }
            }
        }
    }

    // CapsuleTalk alone, over a plain application: HanaApp's start-up work would run beside it.
    @Config(application = Application::class)
    @Test
    fun holdToTalkSendsWhatWasHeardWhereTheFingerLifts() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val ended = CountDownLatch(1)
        var result: Pair<CapsuleVoice.Drop, HoldToTalk.State>? = null
        val talk = CapsuleTalk(app, { Voice("open my mail") }, scope) { drop, state -> result = drop to state; ended.countDown() }

        // Without the microphone permission the talk does not start.
        assertEquals(CapsuleTalk.Begin.NoPermission, talk.begin("Talk to Hana", byTouch = true))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(CapsuleTalk.Begin.Started, talk.begin("Talk to Hana", byTouch = true))
        assertTrue(talk.active)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // The first word is heard before the finger lifts.
        waitUntil("nothing heard", 10_000) { (talk.hold.state.value as? HoldToTalk.State.Listening)?.partial == "open" }
        // The finger is lifted away from the cancel and edit targets: the words are sent.
        talk.finish(CapsuleVoice.drop(500f, 900f, talk.cancelAt, talk.editAt, 14))
        assertTrue(ended.await(10, TimeUnit.SECONDS))
        assertEquals(CapsuleVoice.Drop.Send, result?.first)
        assertEquals(HoldToTalk.State.Done("open my mail"), result?.second)
    }

    // A press while the last talk is still converting starts a fresh talk that ends with its own words.
    @Config(application = Application::class)
    @Test
    fun aPressWhileConvertingStartsAFreshTalk() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var presses = 0
        var result: HoldToTalk.State? = null
        val voice = { Voice("open my mail", answers = presses++ > 0) }
        val talk = CapsuleTalk(app, voice, CoroutineScope(Dispatchers.Main)) { _, state -> result = state }
        repeat(2) {
            talk.begin("Talk to Hana", byTouch = true)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            talk.finish(CapsuleVoice.Drop.Send)
        }
        ShadowLooper.idleMainLooper()
        assertEquals(HoldToTalk.State.Done("open my mail"), result)
    }
}
