package com.dradedex.agent.cap.sandbox

import android.os.Build
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.core.shell.HelperRestart
import com.dradedex.agent.core.shell.PairingChannelHealth
import com.dradedex.agent.settings.AccessibilityState
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.sandbox.SandboxService
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.task.TaskService
import com.dradedex.agent.ui.SettingsScreen
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.hostedComposeRule
import com.dradedex.agent.useStandInAsMain
import com.dradedex.agent.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.AndroidKeyStoreStandIn
import stubs.HanaRun
import stubs.ModelServer

/** On an arm64 device the chat's first command installs the bundled runtime, then the sandbox works. */
@RunWith(RobolectricTestRunner::class)
class BundledRuntimeTest {
    private val host = hostedComposeRule()

    @get:Rule
    val rules = host.second

    private val app = ApplicationProvider.getApplicationContext<HanaApp>()
    private val server = ModelServer(key = "sk-test")
    private var sandboxService: SandboxService? = null

    @After
    fun close() = server.close()

    /** Asks [goal] in [conversation] as the chat does and returns the last tool result the model was sent. */
    private fun ask(conversation: String, goal: String): String {
        val turns = app.conversations.turns(conversation).size
        TaskService.start(app, goal, conversation)
        waitUntil(timeoutMs = 60_000, step = {
            shadowOf(app).nextStartedService?.let {
                when (it.component!!.className) {
                    TaskService::class.java.name -> Robolectric.buildService(TaskService::class.java, it).create().startCommand(0, 1)
                    SandboxService::class.java.name ->
                        sandboxService = Robolectric.buildService(SandboxService::class.java, it).create().startCommand(0, 1).get()
                }
            }
            shadowOf(Looper.getMainLooper()).idle()
        }) { app.conversations.turns(conversation).size > turns }
        return server.lastBody.getValue("/v1/messages").substringAfterLast("\"tool_result\"")
    }

    @Test
    fun theFirstCommandInstallsTheBundledRuntimeThenFilesAndExitCodesCome() {
        // The device is arm64 and its native runner is the stand-in.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        app.sandboxState.cleared()
        HanaRun.install(SandboxDirs(app).lib("libhanarun.so").parentFile!!)
        AndroidKeyStoreStandIn.install()
        app.providers.useStandInAsMain(server.baseUrl, ProviderConfig.Kind.Anthropic)
        val c = app.conversations.newConversation()

        assertTrue(ask(c, """call run_command {"command":"echo hi && ls"}""").contains("""\"output\":\"hi\\n"""))
        assertEquals(SandboxStatus.Ready(false), app.sandboxState.status.value)
        // The sandbox service held the process in the foreground while the runtime installed.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(sandboxService!!).isStoppedBySelf)
        assertTrue(java.io.File(SandboxDirs(app).rootfs, "bin/busybox").isFile)

        ask(c, """call write_file {"path":"notes.txt","content":"written here"}""")
        val read = ask(c, """call read_file {"path":"notes.txt"}""")
        assertTrue(read, read.contains("written here"))
        assertTrue(ask(c, """call run_command {"command":"exit 3"}""").contains("""\"exitCode\":3"""))
        // A bundled skill's script reached the sandbox: reading the skill lists it, and it runs there with its arguments.
        val skill = ask(c, """call skill_read {"name":"share-text"}""")
        assertTrue(skill, Regex("one-line.sh.{1,8}runnable.{1,6}true").containsMatchIn(skill))
        val line = ask(c, """call run_bundled_script {"skill":"skill/share-text","script":"one-line.sh","args":["See  you","at 5"]}""")
        assertTrue(line, line.contains("""\"output\":\"See you at 5\\n"""))

        val status = SystemStatus(
            34, BuiltinShellStatus.Running, AccessibilityState.On, HelperRestart.None, true, false, true, false, false,
            true, true, PairingChannelHealth.entries.first(), emptyMap(), false,
        )
        host.first.setContent { HanaTheme(dark = false) { SettingsScreen(app.providers, status, "15", {}, {}, {}) } }
        host.first.onNodeWithText(tr(R.string.sandbox_ready)).assertExists()
    }
}
