package com.dradedex.agent.mcp

import androidx.test.core.app.ApplicationProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.dradedex.agent.HanaApp
import com.dradedex.agent.core.mcp.McpUsb
import com.dradedex.agent.core.agent.FailKind
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.device.DeviceAccess
import com.dradedex.agent.core.device.DeviceResult
import com.dradedex.agent.core.remote.RelayState
import com.dradedex.agent.core.remote.RemoteTask
import com.dradedex.agent.core.remote.RemoteTaskService
import com.dradedex.agent.core.remote.RemoteTasks
import com.dradedex.agent.core.remote.StartOutcome
import com.dradedex.agent.settings.DeviceAccessSettings
import com.dradedex.agent.settings.KeyCipher
import com.dradedex.agent.settings.McpSettings
import com.dradedex.agent.settings.McpUsbSettings
import com.dradedex.agent.settings.RelaySettings
import com.dradedex.agent.core.device.CredentialKind
import java.io.File
import java.nio.file.Files
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.RelayGatewayStandIn

/** Computer access: Hana's MCP server as a caller on loopback uses it, the USB files, and the relay pairing. */
@RunWith(RobolectricTestRunner::class)
class ComputerAccessTest {
    private object TestCipher : KeyCipher {
        private val key = SecretKeySpec(ByteArray(16) { it.toByte() }, "AES")
        override fun encrypt(plain: ByteArray): ByteArray {
            val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
            return c.iv + c.doFinal(plain)
        }
        override fun decrypt(sealed: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12)) }
                .doFinal(sealed, 12, sealed.size - 12)
    }

    /** The phone's task host as the MCP tools see it: tasks whose run state the test moves on. */
    private class PhoneTasks : RemoteTasks {
        val tasks = LinkedHashMap<String, RemoteTask>()
        val answers = mutableListOf<String>()
        val steers = mutableListOf<String>()
        fun set(id: String, state: TaskState) { tasks[id] = tasks.getValue(id).copy(state = state) }
        override fun start(goal: String, conversation: String?): StartOutcome {
            val t = RemoteTask("t${tasks.size + 1}", conversation ?: RemoteTaskService.newConversation(), goal, 1_000L, TaskState.Idle)
            tasks[t.id] = t
            return StartOutcome.Started(t)
        }
        override fun get(id: String) = tasks[id]
        override fun list(limit: Int) = tasks.values.reversed().take(limit)
        override fun answer(id: String, text: String): Boolean { answers += text; set(id, TaskState.Idle); return true }
        override fun cancel(id: String): Boolean = (tasks[id]?.state != TaskState.Cancelled).also { set(id, TaskState.Cancelled) }
        override fun steer(id: String, text: String): String? { steers += text; return "s${steers.size}" }
    }

    /** The phone's screen, lock and remote-unlock permission, unlocking with the stored credential. */
    private class Phone(private val access: DeviceAccessSettings) : DeviceAccess {
        var screenOn = false
        var locked = true
        private fun now(ok: Boolean = true, error: String? = null) =
            DeviceResult(screenOn, locked, access.config.value.enabled, ok, error)
        override suspend fun state() = now()
        override suspend fun wake(): DeviceResult {
            if (!access.config.value.enabled) return now(false, "remote wake is off on the phone")
            screenOn = true
            return now()
        }
        override suspend fun unlock(): DeviceResult {
            val cred = access.credential() ?: return now(false, "no credential saved on the phone")
            screenOn = true
            locked = String(cred.second) != "2468"
            return now(!locked, if (locked) "credential refused" else null)
        }
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dir: File = Files.createTempDirectory("mcp").toFile()
    private val tasks = PhoneTasks()
    private val access = DeviceAccessSettings(context, TestCipher)
    private val phone = Phone(access)
    private val usbInfo = File(dir, "ext/mcp-usb.json")
    private val runtime = McpRuntime(
        context,
        settings = McpSettings(File(dir, "settings"), TestCipher),
        usb = McpUsbSettings(File(dir, "settings"), nonce = { "7" }, scriptFile = { usbInfo }),
        tasks = tasks,
        uiTree = phone,
        relay = RelaySettings(File(dir, "settings"), TestCipher),
        port = 0,
    )
    private val http = OkHttpClient()
    private var ids = 0

    @After
    fun tearDown() {
        runtime.stop()
        dir.deleteRecursively()
    }

    private fun post(
        body: String,
        token: String? = runtime.settings.token(),
        type: String = "application/json",
        accept: String? = "application/json, text/event-stream",
        method: String = "POST",
    ): Pair<Int, String> {
        val req = Request.Builder().url("http://127.0.0.1:${runtime.boundPort}/mcp")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .apply { accept?.let { header("Accept", it) } }
            .method(method, if (method == "GET") null else body.toRequestBody(type.toMediaType()))
            .build()
        return http.newCall(req).execute().use { it.code to it.body.string() }
    }

    private fun rpc(method: String, params: JsonObject = JsonObject(emptyMap())): JsonObject {
        val (code, text) = post(buildJsonObject {
            put("jsonrpc", "2.0"); put("id", ++ids); put("method", method); put("params", params)
        }.toString())
        assertEquals(text, 200, code)
        return Json.parseToJsonElement(text).jsonObject["result"]!!.jsonObject
    }

    private fun tool(name: String, args: JsonObject = JsonObject(emptyMap())): JsonObject {
        val result = rpc("tools/call", buildJsonObject { put("name", name); put("arguments", args) })
        assertEquals(result.toString(), false, result["isError"]!!.jsonPrimitive.content.toBoolean())
        return result["structuredContent"]!!.jsonObject
    }

    private fun JsonObject.s(key: String) = (this[key] as JsonPrimitive).content

    @Test
    fun aRemoteCallerRunsAWholeTaskAndUsbFilesCarryTheToken() {
        runtime.setEnabled(true)
        assertEquals("2025-11-25", rpc("initialize", buildJsonObject { put("protocolVersion", "2025-11-25") }).s("protocolVersion"))
        val names = rpc("tools/list")["tools"]!!.jsonArray.map { it.jsonObject.s("name") }
        assertTrue(names.containsAll(listOf("hana_run_task", "hana_wait_task", "hana_answer", "hana_device_state")))

        val started = tool("hana_run_task", buildJsonObject { put("goal", "Book a table for two") })
        val id = started.s("task_id")
        assertEquals("queued", started.s("status"))
        tasks.set(id, TaskState.WaitingInput(prompt = "Which evening?"))
        val waited = tool("hana_wait_task", buildJsonObject { put("task_id", id); put("timeout_s", 1) })
        assertEquals("waiting_for_answer", waited.s("status"))
        assertEquals("Which evening?", waited.s("question"))
        assertEquals("true", tool("hana_answer", buildJsonObject { put("task_id", id); put("text", "Friday") }).s("accepted"))
        assertEquals(listOf("Friday"), tasks.answers)
        assertEquals("s1", tool("hana_steer_task", buildJsonObject { put("task_id", id); put("text", "window seat") }).s("message_id"))
        tasks.set(id, TaskState.Failed("No table free", FailKind.Environment))
        val status = tool("hana_task_status", buildJsonObject { put("task_id", id) })
        assertEquals("failed", status.s("status"))
        assertEquals("No table free", status.s("reason"))
        assertEquals(id, tool("hana_list_tasks")["tasks"]!!.jsonArray.single().jsonObject.s("task_id"))
        val second = tool("hana_run_task", buildJsonObject { put("goal", "Call mum"); put("conversation", started.s("conversation")) })
        assertEquals(started.s("conversation"), second.s("conversation"))
        assertEquals("true", tool("hana_cancel_task", buildJsonObject { put("task_id", second.s("task_id")) }).s("cancelled"))

        runtime.setUsbEnabled(true)
        val old = runtime.settings.token()
        assertTrue(usbInfo.readText().contains("\"token\": \"$old\""))
        assertTrue(usbInfo.readText().contains("\"boot\": \"7\""))
        assertTrue(File(usbInfo.parentFile, "connect-computer.sh").readText().contains("adb forward tcp:"))
        val fresh = runtime.regenerateToken()
        assertNotEquals(old, fresh)
        assertEquals(401, post("{}", token = old).first)
        assertTrue(usbInfo.readText().contains(fresh))
        runtime.setUsbEnabled(false)
        runtime.setEnabled(false)
        assertFalse(usbInfo.exists())
    }

    /** The USB wrapper's on / off start the app's declared service, which turns access on and off. */
    @Test
    fun usbWrapperOnAndOffRunThroughTheService() {
        AndroidKeyStoreStandIn.install()
        val mcp = ApplicationProvider.getApplicationContext<HanaApp>().mcp
        val info = mcp.writeUsbScript()!!
        val script = File(info.parentFile, McpUsb.SCRIPT).readText()
        val starts = Regex("""am start-foreground-service -n '([^']+)' -a '([^']+)'""").findAll(script)
            .associate { it.groupValues[2] to it.groupValues[1] }
        fun run(action: String) {
            val intent = Intent(action).setComponent(ComponentName.unflattenFromString(starts.getValue(action)))
            assertNotNull(context.packageManager.resolveService(intent, 0))
            Robolectric.buildService(McpService::class.java, intent).create().startCommand(0, 1)
        }
        run(McpRuntime.ACTION_USB_ON)
        assertTrue(mcp.usb.enabled.value)
        assertTrue(info.readText().contains("\"boot\": \"${mcp.usb.nonce()}\""))
        val old = mcp.settings.token()
        run(McpRuntime.ACTION_USB_OFF)
        assertFalse(mcp.usb.enabled.value)
        assertFalse(info.exists())
        assertNotEquals(old, mcp.settings.token())
    }

    @Test
    fun deviceToolsWakeAndUnlockWithTheCredentialStoredOnThePhone() {
        runtime.setEnabled(true)
        assertEquals("false", tool("hana_wake_device")["ok"].toString())
        access.setEnabled(true)
        access.setCredential(CredentialKind.Pin, "2468")
        assertEquals("true", tool("hana_device_state").s("remoteUnlockAllowed"))
        val unlocked = tool("hana_unlock_device")
        assertEquals("true", unlocked.s("ok"))
        assertEquals("false", unlocked.s("locked"))
        assertFalse(unlocked.toString().contains("2468"))
        val withArgs = rpc("tools/call", buildJsonObject {
            put("name", "hana_unlock_device"); putJsonObject("arguments") { put("pin", "1111") }
        })
        assertEquals("true", withArgs.s("isError"))
    }

    @Test
    fun relayPairsWithAGatewayCodeAndUnpairs() = runBlocking {
        RelayGatewayStandIn().use { gateway ->
            val bad = runCatching { runtime.pairRelay(gateway.baseUrl, "not-a-code") }
            assertTrue(bad.isFailure)
            assertTrue(runtime.relayState.value is RelayState.Failed)
            runtime.pairRelay(gateway.baseUrl + "/", gateway.issueCode())
            val state = runtime.relayState.value as RelayState.Paired
            val (deviceId, device) = gateway.devices.entries.single().toPair()
            assertEquals("${gateway.baseUrl}/d/$deviceId/mcp", state.address)
            assertEquals(device.secret, runtime.relay.secret())
            assertTrue(runtime.relay.config.value.enabled)
            runtime.unpairRelay()
            assertTrue(gateway.devices.isEmpty())
            assertEquals(RelayState.Unpaired, runtime.relayState.value)
            assertEquals(null, runtime.relay.secret())
        }
    }

    @Test
    fun requestsBreakingTheTransportRulesGetTheirErrors() {
        runtime.setEnabled(true)
        val ping = """{"jsonrpc":"2.0","id":1,"method":"ping"}"""
        assertEquals(401, post(ping, token = null).first)
        assertEquals(401, post(ping, token = "wrong").first)
        assertEquals(405, post(ping, method = "PUT").first)
        assertEquals(415, post(ping, type = "text/plain").first)
        assertEquals(406, post(ping, accept = "text/html").first)
        assertEquals(200, post(ping, accept = null).first)
        val parse = post("{not json")
        assertEquals(400, parse.first)
        assertTrue(parse.second.contains("-32700"))
        assertEquals(400, post("""[$ping]""").first)
        assertEquals(202, post("""{"jsonrpc":"2.0","method":"notifications/initialized"}""").first)
        // A tool failure comes back in-band, never as a JSON-RPC error.
        val missing = rpc("tools/call", buildJsonObject { put("name", "hana_task_status"); putJsonObject("arguments") { put("task_id", "nope") } })
        assertEquals("true", missing.s("isError"))
        val badConversation = rpc("tools/call", buildJsonObject {
            put("name", "hana_run_task"); putJsonObject("arguments") { put("goal", "x"); put("conversation", "chat-1") }
        })
        assertTrue(badConversation.toString().contains("mcp-<uuid>"))
        // Only network access binds beyond loopback; USB alone listens on loopback.
        runtime.setEnabled(false)
        assertEquals(null, runtime.boundPort)
        runtime.setUsbEnabled(true)
        assertEquals(200, post(ping).first)
    }
}
