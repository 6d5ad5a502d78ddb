package com.dradedex.agent.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.assertTextContains
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.useStandInAsMain
import com.dradedex.agent.chat.SharedFile
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.agent.Turn
import com.dradedex.agent.core.memory.MemoryKind
import com.dradedex.agent.core.memory.MemoryNote
import com.dradedex.agent.core.memory.MemorySource
import com.dradedex.agent.core.memory.MemoryStatus
import com.dradedex.agent.core.memory.NoteKind
import com.dradedex.agent.memory.RunNotes
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.settings.Problem
import com.dradedex.agent.task.SteerState
import com.dradedex.agent.task.TaskRun
import com.dradedex.agent.task.TaskService
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.AndroidKeyStoreStandIn
import stubs.ModelServer

/** The chat's jobs over HanaApp's chat model and the model stand-in: the first on the app's ChatScreen, the others on its layers with the attach panel always offered. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The host activity is made known to Robolectric's package manager first; the manifest lacks it. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)
    private val app = ApplicationProvider.getApplicationContext<HanaApp>()
    private val server = ModelServer(key = "sk-test")
    private val ready = Prerequisites.Check(emptyList(), emptySet())

    @Before fun keys() = AndroidKeyStoreStandIn.install()
    @After fun close() = server.close()

    private fun model() {
        app.providers.useStandInAsMain(server.baseUrl + "/v1")
    }

    /** Hands the intent the chat sent to the task service, as the system would. */
    private fun deliver() {
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(TaskService::class.java, intent).create().startCommand(0, 1)
    }

    private fun until(what: () -> Boolean) =
        waitUntil(timeoutMs = 20_000, step = { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle() }, done = what)

    private fun tagShown(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** The app's chat screen over app.chat. */
    @Composable
    private fun Screen(check: Prerequisites.Check) = HanaTheme {
        ChatScreen(app.chat, check, app.taskState.frames, app.tasks.webScreenOpen, true, {}, {}, {}, false, {},
            { null }, { _, _ -> }, app.voice, {})
    }

    /** The chat's layers as ChatScreen stacks them: the thread, the composer, the message menu. */
    @Composable
    private fun Chat(check: Prerequisites.Check) {
        val vm = app.chat
        val ui = vm.ui.collectAsState()
        val input = remember { mutableStateOf("") }
        val menu = remember { mutableStateOf<MessageTarget?>(null) }
        val selecting = remember { mutableStateOf<String?>(null) }
        val context = LocalContext.current
        fun close(then: () -> Unit) { then(); menu.value = null }
        HanaTheme {
            CompositionLocalProvider(LocalMessageMenu provides MessageMenuHost(selecting.value, { menu.value = it }, { selecting.value = null })) {
                Column(Modifier.fillMaxSize()) {
                    Box(Modifier.weight(1f)) {
                        ChatScreenMain(false, remember { Animatable(0f) }, true, null, rememberLazyListState(), LocalDensity.current,
                            ui, input, vm, {}, { null }, { _, _ -> }, null, false, {}, {}, remember { mutableStateOf(false) },
                            remember { mutableIntStateOf(0) }, remember { mutableIntStateOf(0) })
                    }
                    Composer(
                        user = input.value, onUser = { input.value = it }, composing = ui.value.composer,
                        hasConversation = ui.value.exchanges.isNotEmpty(),
                        onSend = { if (vm.send(input.value, check)) input.value = "" }, onStop = vm::stopTurn,
                        attachExtra = { ChatScreenAttachments(vm, ui) }, attachments = ui.value.attachments,
                        attachmentsLoading = ui.value.importing, rejectedAttachments = ui.value.rejectedAttachments,
                        attachLimitCards = ui.value.overLimit, onRemoveAttachment = vm::removeAttachment,
                        onAcknowledgeRejectedAttachments = vm::acknowledgeRejectedAttachments, quote = ui.value.quote,
                        onClearQuote = vm::clearQuote, frosted = null, reduceMotion = true, voiceSource = app.voice,
                        onVoiceResult = {}, onOpenSpeechSettings = {}, lockedHint = null, onListeningChange = {}, editRequest = 0,
                    )
                }
            }
            menu.value?.let { open ->
                MessageMenu(
                    open, { 1f },
                    onReply = { close { vm.quote(open.from, open.text) } },
                    onSelect = { close { selecting.value = open.key } },
                    onCopy = { close { copyMessage(context, open.text) } },
                    onDismiss = { close {} },
                    onEditSteer = null,
                    onWithdrawSteer = withdrawableSteer(ui.value.exchanges, open.key)?.let { s -> { close { vm.withdrawSteer(s.id) } } },
                )
            }
        }
    }

    private fun send(text: String) {
        compose.onNodeWithTag("composer-input").performTextInput(text)
        compose.onNodeWithTag("composer-send").performClick()
    }

    /** A goal typed and sent is answered in the thread. */
    @Test
    fun aSentGoalIsAnsweredInTheThread() {
        model()
        compose.setContent { Screen(ready) }
        send("say hello")
        deliver()
        until { app.chat.ui.value.exchanges.singleOrNull()?.status == ExchangeStatus.Done }
        compose.onNodeWithTag("answer-0", useUnmergedTree = true).assertTextContains("Echo:", substring = true)
    }

    /** With no Main model the send is refused and the chat names what is missing. */
    @Test
    fun withoutAMainModelTheChatSaysWhatIsMissing() {
        compose.setContent { Screen(Prerequisites.Check(listOf(Problem.NoModel), setOf(Problem.NoModel))) }
        send("say hello")
        compose.onNodeWithText(StatusCopy.banner(Problem.NoModel).title, substring = true).assertExists()
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    /** A steer typed while a run waits on the user is withdrawn from the message menu; stop ends the run. */
    @Test
    fun aWaitingRunIsSteeredAndStoppedFromTheChat() {
        val run = handToUser()
        send("large, please")
        deliver()
        until { run.steers.value.isNotEmpty() && tagShown(steerKey(run.steers.value.single().id).let { "message-$it" }) }
        val steer = run.steers.value.single()
        assertEquals(SteerState.Pending, steer.state)
        compose.onNodeWithTag("message-${steerKey(steer.id)}").performTouchInput { longClick() }
        compose.onNodeWithTag("menu-withdraw-steer").performClick()
        assertEquals(SteerState.Withdrawn, run.steers.value.single().state)

        stop()
    }

    /** The run's question is answered by the text typed and by an option of its card; the model gets each answer. */
    @Test
    fun aWaitingQuestionIsAnsweredFromTheChat() {
        model()
        compose.setContent { Chat(ready) }
        send("""call ask_user {"question":"Which size, S or L?","options":["S","L"]}""")
        deliver()
        until { tagShown("status-option-1") }
        val run = app.taskState.run(app.chat.ui.value.conversationId!!)!!
        send("L please")
        // The model gets the answer as the tool's result (the stand-in then asks again); nothing is queued as a steer.
        until { server.lastBody.values.any { """answer\":\"L please""" in it } && run.state.value is TaskState.WaitingInput }
        assertTrue(run.steers.value.isEmpty())
        compose.onNodeWithTag("status-option-0").performClick()
        until { server.lastBody.values.any { """answer\":\"S\"""" in it } && run.state.value is TaskState.WaitingInput }
        stop()
    }

    /**
     * A confirmation the run asks for (an order) is approved on its card's safety slide and the phone's
     * biometric check, then (asked again) declined.
     */
    @Test
    fun aConfirmationIsApprovedAndDeclinedFromTheChat() {
        Shadow.extract<ShadowBiometricManager>(compose.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        model()
        compose.setContent { Chat(ready) }
        send("""call request_confirmation {"action":"order","target":"Cafe","content":"2 coffees","amount":"12 EUR","app":"Cafe"}""")
        deliver()
        until { tagShown("t3-slide-thumb") }
        val run = app.taskState.run(app.chat.ui.value.conversationId!!)!!
        compose.onNodeWithTag("t3-slide-thumb").performTouchInput { swipeRight(centerX, centerX + 3000f) }
        until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertTrue(server.lastBody.values.none { """confirmed\":""" in it })
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        until { server.lastBody.values.any { """confirmed\":true""" in it } && run.state.value is TaskState.WaitingConfirmation }
        compose.onNodeWithTag("t3-safe-gate-reject").performClick()
        until { server.lastBody.values.any { """confirmed\":false""" in it } && run.state.value is TaskState.WaitingConfirmation }
        // An answer to another request than the one the run waits on is not taken.
        val asked = (run.state.value as TaskState.WaitingConfirmation).request.hashCode()
        assertFalse(run.confirm(asked + 1, approved = true))
        assertTrue(run.state.value is TaskState.WaitingConfirmation)
        stop()
    }

    /** Sends a goal that hands the phone to the user and waits for the run's status card. */
    private fun handToUser(): TaskRun {
        model()
        compose.setContent { Chat(ready) }
        send("""call hand_to_user {"reason":"login","message":"Please sign in"}""")
        deliver()
        until { tagShown("status-take-over") }
        return app.taskState.run(app.chat.ui.value.conversationId!!)!!
    }

    /** Stops the run from its card and waits for the turn to be saved as stopped. */
    private fun stop() {
        compose.onNodeWithTag("status-stop").performScrollTo().performClick()
        until { app.conversations.turns(app.chat.ui.value.conversationId!!).singleOrNull()?.status == "stopped" }
    }

    /**
     * The user takes over from the card of a run handed to them and hands back; the run goes on, the
     * model getting the hand-back as the tool's result (the stand-in then hands over again), and is stopped.
     */
    @Test
    fun aRunHandedToTheUserIsTakenOverAndHandedBackFromTheChat() {
        handToUser()
        compose.onNodeWithTag("status-take-over").performClick()
        until { tagShown("status-hand-back") && !tagShown("status-take-over") }
        compose.onNodeWithTag("status-hand-back").performClick()
        // The tool result, a JSON string in the request, tells the model the user handed back.
        until { server.lastBody.values.any { """handedBack\":\"complete""" in it } && tagShown("status-take-over") }
        stop()
    }

    /**
     * A run paused while it waits on the user is skipped from the card: the skip reaches the model only
     * after the card's resume releases the pause.
     */
    @Test
    fun aPausedRunIsSkippedAndResumedFromTheChat() {
        val run = handToUser()
        TaskService.togglePause(app, run.key)
        compose.onNodeWithTag("status-skip").performClick()
        // The card the chat shows for the hold, not only the run's state: the chat follows the run a moment later.
        until { run.state.value is TaskState.Held && tagShown("status-resume") }
        // Held: no request has carried the skip yet.
        assertTrue(server.lastBody.values.none { """handedBack\":\"skipped""" in it })
        compose.onNodeWithTag("status-resume").performClick()
        until {
            server.lastBody.values.any { """handedBack\":\"skipped""" in it } && run.state.value is TaskState.WaitingTakeover &&
                tagShown("status-take-over")
        }
        stop()
    }

    /** Reply to, select and copy a message; attach a picked file; open a file the agent shared. */
    @Test
    fun messagesAreQuotedSelectedCopiedAndFilesAttachedAndOpened() {
        val id = app.conversations.newConversation()
        app.conversations.append(id, Turn("find the invoice\n[Attached: /workspace/notes.txt]", "The invoice is attached.", "done", runId = "r1"))
        app.taskState.share(id, SharedFile("invoice.pdf", 10, "invoice.pdf", "content://media/downloads/7"))
        com.dradedex.agent.cap.sandbox.SandboxDirs(app).workspace(id).apply { mkdirs() }.resolve("notes.txt").writeText("hello")
        app.chat.openConversation(id)
        compose.setContent { Chat(ready) }
        until { tagShown("answer-0") }

        compose.onNodeWithTag("message-a0").performTouchInput { longClick() }
        compose.onNodeWithTag("menu-reply").performClick()
        compose.onNodeWithTag("composer-quote").assertExists()
        compose.onNodeWithText("Hana said: The invoice is attached.").assertExists()
        compose.onNodeWithTag("message-a0").performTouchInput { longClick() }
        compose.onNodeWithTag("menu-copy").performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("The invoice is attached.", clip.getItemAt(0).text.toString())
        compose.onNodeWithTag("message-u0").performTouchInput { longClick() }
        compose.onNodeWithTag("menu-select").performClick()
        compose.onNodeWithTag("selectable-user").assertExists()

        compose.onNodeWithTag("shared-file-invoice.pdf").performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("content://media/downloads/7"), opened.action to opened.data)
        // A file the user sent opens in a viewer through a content uri that the viewer may read.
        compose.onNodeWithTag("sent-file-notes.txt").performScrollTo().performClick()
        until { shadowOf(app).peekNextStartedActivity() != null }
        val sent = shadowOf(app).nextStartedActivity
        assertEquals("content" to "com.dradedex.agent.files", sent.data!!.scheme to sent.data!!.authority)
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        compose.onNodeWithTag("composer-attach").performClick()
        compose.onNodeWithTag("attach-files").performClick()
        val activity = compose.activity
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val file = java.io.File(app.cacheDir, "notes.txt").apply { writeText("hello") }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until { tagShown("attachment-notes.txt") }
    }

    /** A learning note under a reply is approved from the thread. */
    @Test
    fun aLearningNoteUnderAReplyIsApproved() {
        val store = app.memory.store()
        val added = store.add(MemoryKind.procedure, "Always asks for a receipt", emptyList(),
            MemorySource("user_said", "I always want a receipt", atMs = 1L)).getOrThrow()
        val note = MemoryNote(NoteKind.pending, added.item.id, added.undoToken, added.item.id)
        val id = app.conversations.newConversation()
        app.conversations.append(id, Turn("buy coffee", "Bought.", "done", runId = "r1"))
        app.memory.publish(RunNotes(id, "r1", listOf(note)))
        app.chat.openConversation(id)
        compose.setContent { Chat(ready) }
        until { tagShown("learning-notes") }
        compose.onNodeWithText(app.getString(com.dradedex.agent.R.string.ok_yes)).performClick()
        until { store.items.value.single().status == MemoryStatus.active }
    }
}
