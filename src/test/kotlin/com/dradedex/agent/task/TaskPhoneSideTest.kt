package com.dradedex.agent.task

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Rect
import android.os.Bundle
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.ui.ScreensCopy
import com.dradedex.agent.ui.screenRow
import com.dradedex.agent.useStandInAsMain
import com.dradedex.agent.cap.phone.a11y.ScreenAccessibility
import com.dradedex.agent.core.agent.SpeedFlags
import com.dradedex.agent.core.knowledge.AppTipsStore
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.shell.HelperHandoff
import com.dradedex.agent.core.watchdog.StateEntropyWatchdog
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.settings.FeatureFlags
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.waitUntil
import org.junit.After
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import android.view.accessibility.AccessibilityEvent
import com.dradedex.agent.core.agent.TaskState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowAccessibilityWindowInfo
import stubs.AndroidKeyStoreStandIn
import stubs.ModelServer
import stubs.ShellDeviceStandIn

/** A task's phone tools reach the phone through the run's own phone side: its display, made through the helper (typing at a point, commands, system actions, masking). */
@RunWith(RobolectricTestRunner::class)
class TaskPhoneSideTest {
    private val app = ApplicationProvider.getApplicationContext<HanaApp>()
    private val server = ModelServer(key = "sk-test")

    @After
    fun close() {
        server.close()
        ScreenAccessibility.instance.value?.onDestroy()
    }

    private fun until(what: () -> Boolean) = waitUntil(done = what)

    /** Accessibility is on and the shell helper (the device stand-in) has handed itself back. */
    private fun connectPhone(device: ShellDeviceStandIn = ShellDeviceStandIn()): ShellDeviceStandIn {
        AndroidKeyStoreStandIn.install()
        app.providers.useStandInAsMain(server.baseUrl, ProviderConfig.Kind.Anthropic)
        a11y = Robolectric.setupService(ScreenAccessibility::class.java)
        ScreenAccessibility::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)
        val hub = app.phone.hub
        hub.handoff(HelperHandoff.SHELL_UID, 4242, Bundle().apply {
            putBinder(HelperHandoff.KEY_BINDER, device.asBinder())
            putString(HelperHandoff.KEY_NONCE, hub.nonce())
            putInt(HelperHandoff.KEY_UID, HelperHandoff.SHELL_UID)
            putInt(HelperHandoff.KEY_PID, 4242)
            putString(HelperHandoff.KEY_APK, app.applicationInfo.sourceDir)
        })
        return device
    }

    private lateinit var a11y: ScreenAccessibility

    /** Runs [message] as a chat task until its turn is written; the run's last tool result as the model got it. */
    private fun runTask(message: String): String {
        val conversation = app.conversations.newConversation()
        TaskService.start(app, message, conversation)
        Robolectric.buildService(TaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        until { app.conversations.turns(conversation).isNotEmpty() }
        return server.lastBody.getValue("/v1/messages").let { Json.parseToJsonElement(it) }.jsonObject["messages"]!!
            .jsonArray.flatMap { (it.jsonObject["content"] as? JsonArray).orEmpty() }
            .last { it.jsonObject["type"]?.jsonPrimitive?.content == "tool_result" }.toString()
    }

    /** [pkg]'s window on [display] (2: the first run's): one text field over the screen with [text] ([editable] false: a plain view). */
    private fun showApp(pkg: String, text: String? = null, editable: Boolean = true, display: Int = 2): AccessibilityNodeInfo {
        fun node(build: AccessibilityNodeInfo.() -> Unit) = AccessibilityNodeInfo.obtain().apply {
            packageName = pkg
            setBoundsInScreen(Rect(0, 0, 1080, 2400))
            isVisibleToUser = true
            build()
        }
        val field = node { isEditable = editable; className = "android.widget.EditText"; this.text = text }
        val window = AccessibilityWindowInfo.obtain()
        Shadow.extract<ShadowAccessibilityWindowInfo>(window).apply {
            setType(AccessibilityWindowInfo.TYPE_APPLICATION)
            setDisplayId(display)
            // Sealed as the platform hands it over, so its focus can be asked for.
            setRoot(node {}.also { Shadow.extract<ShadowAccessibilityNodeInfo>(it).addChild(field); it.setSealed(true) })
        }
        Shadow.extract<ShadowAccessibilityService>(a11y).setWindowsOnDisplay(display, listOf(window))
        return field
    }

    @Test
    fun typingAtAPointReachesTheFieldAndASystemCommandsOutputComesBack() {
        val device = connectPhone()
        val field = showApp("com.example.notes")
        runTask("""call phone_type_text {"x":500,"y":500,"text":"milk"}""")
        assertEquals(2 to "tap", device.inputs.first().let { it.displayId to it.kind })
        val set = Shadow.extract<ShadowAccessibilityNodeInfo>(field).performedActionsWithArgs.single()
        assertEquals("milk", set.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
        // A point where the tree shows no field (the next run's display, 3): the text is pasted by the paste key, the user's clipboard put back after.
        showApp("com.example.game", editable = false, display = 3)
        val clipboard = a11y.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "my shopping list"))
        val pasted = runTask("""call phone_type_text {"x":500,"y":500,"text":"eggs"}""")
        assertEquals(3 to KeyEvent.KEYCODE_PASTE, device.inputs.last().let { it.displayId to it.keyCode })
        assertTrue(pasted, Regex("verification.{1,6}unknown").containsMatchIn(pasted))
        assertEquals("my shopping list", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertNull(app.taskRecovery.clip.load())

        val out = runTask("""call phone_system_command {"command":"echo hello phone on display ${'$'}HANA_DISPLAY_ID"}""")
        assertTrue(out, Regex("hello phone on display [1-9]").containsMatchIn(out))
    }

    @Test
    fun aTimerACalendarEventAndASharedTextReachTheDevice() {
        val device = connectPhone()
        val pm = shadowOf(app.packageManager)
        fun handles(intent: Intent, pkg: String) = pm.addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
        })
        handles(Intent(AlarmClock.ACTION_SET_TIMER), "com.example.clock")
        handles(Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI), "com.example.calendar")

        runTask("""call phone_set_timer {"seconds":300,"label":"tea"}""")
        runTask("""call phone_add_calendar_event {"title":"Dentist","start":"2030-11-02T14:30"}""")
        runTask("""call phone_share_text {"package":"com.example.chat","text":"See you at 5"}""")
        val (timer, event, share) = device.intents.map { it.second }
        assertEquals("com.example.chat", share.`package`)
        assertEquals("See you at 5", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("com.example.clock", timer.`package`)
        assertEquals(300, timer.getIntExtra(AlarmClock.EXTRA_LENGTH, 0))
        assertEquals("tea", timer.getStringExtra(AlarmClock.EXTRA_MESSAGE))
        assertEquals("com.example.calendar", event.`package`)
        assertEquals("Dentist", event.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals(3_600_000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
    }

    @Test
    fun anAppsCopyInAnotherUserIsListedAndOpenedThere() {
        val device = connectPhone()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.mail"; name = "Main" }; nonLocalizedLabel = "Mail" })
        device.otherUsers[10] = listOf("com.example.mail", "com.example.other")
        val listed = runTask("call phone_list_apps {}")
        // Only the launchable app's copy is listed, with its user.
        assertTrue(listed, Regex("copies.{1,30}com.example.mail.{1,20}Mail.{1,12}user.{1,6}10").containsMatchIn(listed) && "com.example.other" !in listed)
        (2..3).forEach { showApp("com.example.mail", display = it) }
        val opened = runTask("""call phone_launch_app {"package":"com.example.mail","user":10}""")
        assertTrue(opened, Regex("ok.{1,6}true").containsMatchIn(opened))
    }

    @Test
    fun readingMessagesSendsTheModelMaskedNumbersAndCodes() {
        connectPhone()
        showApp("com.android.mms", "From 13812345678: 验证码: 482913")
        val read = runTask("call phone_observe {}")
        assertTrue(read, read.contains("com.android.mms"))
        assertFalse(read, read.contains("13812345678") || read.contains("482913"))
    }

    @Test
    fun aBatchOfPhoneStepsRunsInOrderAndStopsAtTheFirstThatFails() {
        FeatureFlags.get(app).setSpeed(SpeedFlags(batchSteps = true))
        val device = connectPhone()
        val field = showApp("com.example.notes")
        val conversation = app.conversations.newConversation()
        // The second step goes by its former name.
        TaskService.start(app, """call do_steps {"steps":[{"tool":"phone_type_text","args":{"x":500,"y":500,"text":"milk"}},{"tool":"press_key","args":{"key":"enter"}}]}""", conversation)
        Robolectric.buildService(TaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        until { app.conversations.turns(conversation).isNotEmpty() }
        val events = RunStore(app).events(app.conversations.turns(conversation).single().runId!!)
        val batch = events.filterIsInstance<RunEvent.ToolResult>().single { it.tool == "do_steps" }.resultJson
        assertTrue(batch, batch.contains(""""completed":2,"total":2"""))
        assertEquals("milk", Shadow.extract<ShadowAccessibilityNodeInfo>(field).performedActionsWithArgs.single().second
            .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
        assertEquals(KeyEvent.KEYCODE_ENTER, device.inputs.single { it.kind == "key" }.keyCode)
        // The typed text is not kept in the record of the model's call.
        val args = events.filterIsInstance<RunEvent.ModelReply>().single { it.tool == "do_steps" }.argsJson!!
        assertTrue(args, args.contains("***") && "milk" !in args)

        // A step that fails stops the batch; the step after it is not run.
        val stopped = runTask("""call do_steps {"steps":[{"tool":"phone_press_key","args":{"key":"nokey"}},{"tool":"phone_press_key","args":{"key":"enter"}}]}""")
        assertTrue(stopped, Regex("completed.{1,4}0.{1,4}total.{1,4}2").containsMatchIn(stopped) && stopped.contains("the steps after it were not run"))
        assertEquals(1, device.inputs.count { it.kind == "key" })
    }

    @Test
    fun anAppWithAGuideHasItsKnowledgeGivenOnceAfterTheStepThatReadsIt() {
        connectPhone()
        showApp("com.android.deskclock", "Timer", editable = false)
        AppTipsStore.recordTip("com.android.deskclock", "Older alarms are further down the list")
        val conversation = app.conversations.newConversation()
        TaskService.start(app, "call phone_observe {} then call phone_observe {}", conversation)
        Robolectric.buildService(TaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        until { app.conversations.turns(conversation).isNotEmpty() }
        val body = server.lastBody.getValue("/v1/messages")
        assertEquals(body, 1, Regex("""app_knowledge\\" source=\\"app:clock""").findAll(body).count())
        assertTrue(body, "Set a timer" in body && "Older alarms are further down" in body)
    }

    @Test
    fun aPhoneToolRunsOnTheRunsOwnDisplayWhichIsReleasedAtTheEnd() {
        val device = connectPhone()
        val shown = mutableListOf<Boolean>()
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { app.tasks.agentAppShown.collect { shown += it } }
        val conversation = app.conversations.newConversation()
        TaskService.start(app, """call phone_press_key {"key":"enter"}""", conversation)
        Robolectric.buildService(TaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val run = app.taskState.run(conversation)!!
        until { app.conversations.turns(conversation).isNotEmpty() }

        assertEquals("done", app.conversations.turns(conversation).single().status)
        // The key went to a display the run made through the helper, not to the user's screen.
        val key = device.inputs.single { it.kind == "key" }
        assertEquals(KeyEvent.KEYCODE_ENTER, key.keyCode)
        assertNotEquals(0, key.displayId)
        assertTrue(run.phoneScreen.acquired)
        assertEquals(key.displayId, run.phoneSide.element!!.display!!.current!!.displayId)
        // The run's end finished the display through the helper and released it.
        until { device.displays.isEmpty() }
        // While the run showed its app the agent's screen could go to picture-in-picture; not after its end.
        watch.cancel()
        assertTrue(shown.toString(), true in shown && !app.tasks.agentAppShown.value)
    }

    @Test
    fun withFastPathOnARepeatedOpenIsTakenFromTheRouteStore() {
        connectPhone()
        FeatureFlags.get(app).setSpeed(SpeedFlags(fastPath = true))
        (2..4).forEach { showApp("com.example.notes", display = it) }
        val goal = """Open Notes: call phone_launch_app {"package":"com.example.notes"}"""
        runTask(goal)
        until { app.routes.count() == 1 }
        assertEquals("phone_launch_app", app.routes.rules().single().steps.single().tool)
        // The same goal, then one worded a little differently (found through the semantic route cache).
        for ((n, again) in listOf(goal, goal.replace(":", ",")).withIndex()) {
            val conversation = app.conversations.newConversation()
            TaskService.start(app, again, conversation)
            Robolectric.buildService(TaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            until { app.conversations.turns(conversation).isNotEmpty() }
            // The launch was replayed from the route, not asked of the model again, and the route earned a success.
            val events = RunStore(app).events(app.conversations.turns(conversation).single().runId!!)
            assertTrue(events.toString(), events.any { it is RunEvent.Replay && it.matched } && events.none { it is RunEvent.ToolResult && it.source == "model" })
            until { app.routes.rules().single().successes == n + 1 }
        }
        // A run taken from a route is not kept as another route.
        until { app.memory.taskMemoryStore().getAll().any { it.goal == goal.replace(":", ",") } }
        assertEquals(1, app.routes.count())
    }

    @Test
    fun aPhoneTakeoverCountsTheUsersInputsInTheRunsAppForTheHandBack() {
        // Each app the run opens comes in front on its display; the run goes back to Notes after Bank.
        connectPhone(object : ShellDeviceStandIn() {
            override fun startView(displayId: Int, action: String?, uri: String?, packageName: String?) =
                super.startView(displayId, action, uri, packageName).also { packageName?.let { showApp(it, display = displayId) } }
        })
        val conversation = app.conversations.newConversation()
        val open = { pkg: String -> """call phone_launch_app {"package":"$pkg"}""" }
        TaskService.start(app, "${open("com.example.notes")} then ${open("com.example.bank")} then ${open("com.example.notes")} " +
            """then call hand_to_user {"reason":"login","message":"Sign in"}""", conversation)
        Robolectric.buildService(TaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val run = app.taskState.run(conversation)!!
        until { run.state.value is TaskState.WaitingTakeover }
        // The Screens page names the app in front on the run's display.
        assertEquals(tr(R.string.screens_using_app, "com.example.notes"), ScreensCopy.place(screenRow(run, run.state.value, run.displayId.value, false, 0)))
        TaskService.takeOver(app, runKey = run.key)
        fun event(type: Int) = AccessibilityEvent.obtain(type).apply { packageName = "com.example.notes"; className = "com.example.notes.EditActivity" }
        until { run.phoneWatch != null }
        until { a11y.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)); run.phoneWatch?.lastActivity == "EditActivity" }
        a11y.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED))
        until { run.phoneWatch?.inputCount == 1 }
        TaskService.handBack(app, runKey = run.key)
        until { app.conversations.turns(conversation).isNotEmpty() }
        // The model reads where the user stopped, the inputs counted in Notes and how long the takeover took.
        assertTrue(Regex("""durationMs\\":\d+,\\"inputCount\\":1,\\"stoppedAt\\":\\"EditActivity""").containsMatchIn(server.lastBody.getValue("/v1/messages")))
    }

    @Test
    fun tapsThatLeaveTheScreenAsItWasBringTheWatchdogsNoteToTheModel() {
        connectPhone()
        showApp("com.example.notes", "milk", editable = false)
        val fourth = runTask(List(4) { """call phone_tap {"x":500,"y":500} then call phone_observe {}""" }.joinToString(" then "))
        // The fourth read of the unchanged screen is a standstill: its result carries the watchdog's note.
        val note = StateEntropyWatchdog().apply { repeat(4) { recordFrame("") } }.evaluateTripleLoop().prompt!!
        assertTrue(fourth, fourth.contains("same_state") && fourth.contains(note))
    }

    @Test
    fun aTapAfterWhichTheScreenShowsARateLimitNoticeTellsTheModelTheLimitIsReached() {
        // The app answers the tap with a notice it did not show before.
        connectPhone(object : ShellDeviceStandIn() {
            override fun tap(displayId: Int, x: Int, y: Int) = super.tap(displayId, x, y)
                .also { showApp("com.example.login", "Too many attempts, try again later", editable = false, display = displayId) }
        })
        showApp("com.example.login", "Sign in", editable = false)
        val tapped = runTask("""call phone_observe {} then call phone_tap {"x":500,"y":500}""")
        assertTrue(tapped, Regex("limitReached.{1,6}Too many attempts, try again later").containsMatchIn(tapped) && "Effect limit reached" in tapped)
    }
}
