package com.dradedex.agent

import android.graphics.Bitmap
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.about.UpdateChecker
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.task.TaskService
import com.dradedex.agent.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.AndroidKeyStoreStandIn
import stubs.ModelServer
import stubs.UpdateServer
import java.io.File

/**
 * The app starts from the manifest, HanaApp then MainActivity, with Robolectric as its
 * host. README's start command runs [theChatAnswersThroughTheModelStandIn] (`-Dhana.say=...` sets
 * the message it types).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<HanaApp>()
    private val server by lazy { ModelServer(key = "sk-test") }

    @After
    fun close() {
        System.clearProperty(UpdateChecker.SERVER_PROPERTY)
        server.close()
    }

    private fun mainModel() {
        AndroidKeyStoreStandIn.install()
        app.providers.useStandInAsMain(server.baseUrl + "/v1")
    }

    /** The host's part: each task service the app starts is created and handed its intent. */
    private fun until(what: () -> Boolean) = waitUntil(timeoutMs = 30_000, done = what, step = {
        shadowOf(app).nextStartedService?.takeIf { it.component?.className == TaskService::class.java.name }?.let {
            Robolectric.buildService(TaskService::class.java, it).create().startCommand(0, 1)
        }
        compose.waitForIdle()
    })

    private fun send(text: String) {
        compose.onNodeWithTag("composer-input").performTextInput(text)
        compose.onNodeWithTag("composer-send").performClick()
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)

    @Test
    fun firstStartShowsTheOnboarding() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("welcome-start").assertIsDisplayed()
        }
    }

    @Test
    fun theChatAnswersThroughTheModelStandIn() {
        mainModel()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onAllNodesWithTag("welcome-start").assertCountEquals(0)
            // The chat's composer is the screen's one text field.
            compose.onAllNodes(hasSetTextAction()).assertCountEquals(1)
            val say = System.getProperty("hana.say") ?: "Hello Hana"
            send(say)
            until { texts(compose.onRoot().fetchSemanticsNode()).any { it.startsWith("Echo:") } }
            val shown = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("Hana answers: " + shown.first { it.startsWith("Echo:") })
            println("The screen shows: " + shown.joinToString(" | "))
            val png = File("target/hana-chat.png")
            png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: " + png.absolutePath)
        }
    }

    /** When the agent needs the user, MainActivity says so aloud. */
    @Test
    fun theAgentNeedingTheUserIsSpokenAloud() {
        mainModel()
        ActivityScenario.launch(MainActivity::class.java).use {
            send("""call hand_to_user {"reason":"login","message":"Please sign in to the shop"}""")
            until { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
            // The host's speech engine comes up.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Please sign in to the shop", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        }
    }

    /** While a task runs, the drawer's running section opens the Screens page. */
    @Test
    fun theDrawersRunningLabelOpensTheScreensPage() {
        mainModel()
        ActivityScenario.launch(MainActivity::class.java).use {
            send("""call hand_to_user {"reason":"login","message":"Sign in"}""")
            until { app.taskState.state.value is TaskState.WaitingTakeover }
            compose.onNodeWithContentDescription(app.getString(R.string.drawer_recent)).performClick()
            compose.onNodeWithTag("drawer-screens").performClick()
            compose.onNodeWithTag("screens-screen").assertIsDisplayed()
        }
    }

    /** MainActivity.onStart asks the update server, and the drawer shows the dot. */
    @Test
    fun startChecksForUpdates() {
        val releases = File(app.cacheDir, "releases/9.9.9").apply { mkdirs() }
        File(releases, "universal.apk").writeBytes(ByteArray(100) { it.toByte() })
        UpdateServer(releases.parentFile!!).use { updates ->
            System.setProperty(UpdateChecker.SERVER_PROPERTY, updates.latestUrl)
            mainModel()
            ActivityScenario.launch(MainActivity::class.java).use {
                until { app.updates.state.value.update != null }
                assertEquals("9.9.9", app.updates.state.value.update?.version)
                assertTrue(File(app.filesDir, "update-v1.json").readText().contains("9.9.9"))
                compose.onNodeWithContentDescription(app.getString(R.string.drawer_recent)).performClick()
                compose.onNodeWithTag("update-dot", useUnmergedTree = true).assertIsDisplayed()
            }
        }
    }
}
