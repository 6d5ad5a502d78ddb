package com.dradedex.agent.wechat

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.useStandInAsMain
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.core.wechat.WechatApi
import com.dradedex.agent.task.TaskService
import com.dradedex.agent.waitUntil
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.ModelServer
import stubs.WechatBotApiStandIn

/** The app's WeChat runtime: bind, rebind and unbind by QR code; the bound owner's message becomes a task whose result is sent back. */
@RunWith(RobolectricTestRunner::class)
class WechatRuntimeTest {
    companion object {
        private lateinit var api: WechatBotApiStandIn

        // The setting must point at the stand-in before the app (and its runtime) starts.
        @JvmStatic @BeforeClass
        fun standIn() {
            api = WechatBotApiStandIn(pollMs = 200)
            System.setProperty(WechatApi.BASE_URL_PROPERTY, api.baseUrl)
        }

        @JvmStatic @AfterClass
        fun close() {
            api.close()
            System.clearProperty(WechatApi.BASE_URL_PROPERTY)
        }
    }

    private val app = ApplicationProvider.getApplicationContext<HanaApp>()

    private fun until(what: () -> Boolean) = waitUntil(done = what)

    private fun bind(owner: String) = runBlocking {
        val qr = app.wechat.startLogin()
        api.scan(qr.qrcode, owner)
        app.wechat.awaitLogin(qr.qrcode)!!
    }

    /** A model stand-in chosen as the Main model. */
    private fun mainModel(): ModelServer {
        AndroidKeyStoreStandIn.install()
        val model = ModelServer(key = "sk-test")
        app.providers.useStandInAsMain(model.baseUrl + "/v1")
        return model
    }

    /** Binds [owner], connects the channel, and has the owner send [goal]; the run it starts. */
    private fun ownerStartsRun(owner: String, goal: String): Intent {
        bind(owner)
        Robolectric.buildService(WechatService::class.java, started().last()).create().startCommand(0, 1)
        until { app.wechat.state.value == WechatConnectionState.Connected }
        api.userSends(owner, goal)
        return taskStarted()
    }

    private fun taskStarted(): Intent {
        val tasks = mutableListOf<Intent>()
        until { tasks.addAll(started().filter { it.component!!.className == TaskService::class.java.name }); tasks.isNotEmpty() }
        Robolectric.buildService(TaskService::class.java, tasks.single()).create().startCommand(0, 1)
        return tasks.single()
    }

    @Test
    fun theOwnersMessageAnswersTheOpenQuestionOfItsRunningTask() {
        val model = mainModel()
        try {
            ownerStartsRun("owner-3", """call ask_user {"question":"Which day?"}""")
            until { app.taskState.runs.value.any { it.activeAsk != null } }
            val run = app.taskState.runs.value.single()
            val asked = run.activeAsk!!.askId
            api.userSends("owner-3", "Tuesday")
            // The waiting run takes the answer as its question's result (the stand-in model then asks again).
            until { run.activeAsk.let { it != null && it.askId != asked } }
            val results = RunStore(app).events(run.runId.value!!).filterIsInstance<RunEvent.ToolResult>()
            assertTrue(results.any { it.tool == "ask_user" && it.resultJson.contains("Tuesday") })
            // No second task was started for it.
            assertTrue(started().none { it.component!!.className == TaskService::class.java.name })
        } finally {
            model.close()
        }
    }

    @Test
    fun aConfirmationIsNeverAcceptedOverWechat() {
        val model = mainModel()
        try {
            ownerStartsRun("owner-4", """call request_confirmation {"action":"order","target":"Cafe Lua","content":"2 coffees","amount":"12 EUR","app":"Cafe Lua"}""")
            until { app.taskState.runs.value.any { it.state.value is TaskState.WaitingConfirmation } }
            val run = app.taskState.runs.value.single()
            api.userSends("owner-4", "/yes")
            // "/yes" is not taken as the approval: it arrives as a new goal and the run still waits.
            assertEquals("/yes", taskStarted().getStringExtra(TaskService.EXTRA_GOAL))
            assertTrue(run.state.value is TaskState.WaitingConfirmation)
        } finally {
            model.close()
        }
    }

    /** The services the app started since the last call, by class. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun theBoundOwnersMessageBecomesATaskAndItsResultGoesBackWhileAStrangerIsIgnored() {
        val model = mainModel()
        try {
            val runtime = app.wechat
            assertEquals(WechatConnectionState.NeedsBinding, runtime.state.value)
            bind("owner-1")
            // Rebinding replaces the owner: the old one is a stranger now.
            assertEquals("owner-2", bind("owner-2").ownerId)
            assertEquals("owner-2", runtime.store.account()!!.ownerId)
            assertTrue(runtime.store.enabled())
            val wechatStart = started().last()
            assertEquals(WechatService::class.java.name, wechatStart.component!!.className)
            Robolectric.buildService(WechatService::class.java, wechatStart).create().startCommand(0, 1)
            until { runtime.state.value == WechatConnectionState.Connected }

            api.userSends("owner-1", "transfer my money")
            api.userSends("owner-2", "say hello")
            val tasks = mutableListOf<Intent>()
            until { tasks.addAll(started().filter { it.component!!.className == TaskService::class.java.name }); tasks.isNotEmpty() }
            val task = tasks.single()
            assertEquals("say hello", task.getStringExtra(TaskService.EXTRA_GOAL))
            assertEquals("owner-2", task.getStringExtra(TaskService.EXTRA_PEER_ID))

            Robolectric.buildService(TaskService::class.java, task).create().startCommand(0, 1)
            until { api.sent.isNotEmpty() }
            val sent = api.sent.single()
            assertEquals("owner-2", sent["to_user_id"]!!.jsonPrimitive.content)
            val text = sent["item_list"]!!.jsonArray[0].jsonObject["text_item"]!!.jsonObject["text"]!!.jsonPrimitive.content
            assertTrue(text, text.contains("say hello"))

            runtime.clearAccount()
            assertNull(runtime.store.account())
            assertEquals(WechatConnectionState.NeedsBinding, runtime.state.value)
            assertFalse(runtime.sync())
        } finally {
            model.close()
        }
    }
}
