package com.dradedex.agent.task

import android.os.Bundle
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.useStandInAsMain
import com.dradedex.agent.cap.phone.a11y.ScreenAccessibility
import com.dradedex.agent.core.shell.HelperHandoff
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.ModelServer
import stubs.ShellDeviceStandIn

/** A task's phone tool reaches the phone through the run's own phone side: its display, made through the helper. */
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

    @Test
    fun aPhoneToolRunsOnTheRunsOwnDisplayWhichIsReleasedAtTheEnd() {
        AndroidKeyStoreStandIn.install()
        app.providers.useStandInAsMain(server.baseUrl, ProviderConfig.Kind.Anthropic)
        // Accessibility is on and the shell helper has handed itself back.
        val a11y = Robolectric.setupService(ScreenAccessibility::class.java)
        ScreenAccessibility::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)
        val device = ShellDeviceStandIn()
        val hub = app.phone.hub
        hub.handoff(HelperHandoff.SHELL_UID, 4242, Bundle().apply {
            putBinder(HelperHandoff.KEY_BINDER, device.asBinder())
            putString(HelperHandoff.KEY_NONCE, hub.nonce())
            putInt(HelperHandoff.KEY_UID, HelperHandoff.SHELL_UID)
            putInt(HelperHandoff.KEY_PID, 4242)
            putString(HelperHandoff.KEY_APK, app.applicationInfo.sourceDir)
        })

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
    }
}
