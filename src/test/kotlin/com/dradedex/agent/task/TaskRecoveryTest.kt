package com.dradedex.agent.task

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.cap.phone.shell.ShellBinding
import com.dradedex.agent.cap.phone.shell.SharedShell
import com.dradedex.agent.shell.IHanaShell
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.ShellDeviceStandIn

@RunWith(RobolectricTestRunner::class)
class TaskRecoveryTest {
    // Its own files folder: the app's start recovers in the background and would settle these markers too.
    private val context: Context = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
        override fun getApplicationContext() = this
        override fun getFilesDir() = File(baseContext.filesDir, "recovery-test")
    }
    private val device = ShellDeviceStandIn()

    private fun shared(helper: IHanaShell?) = SharedShell {
        object : ShellBinding {
            override val shell = MutableStateFlow(helper)
            override val dropped = MutableStateFlow(false)
            override fun bind() {}
            override fun unbind() {}
            override fun reconnect() {}
        }
    }

    /** The phone side: a task cut off by a process death gets its muted app back at the next start. */
    @Test
    fun audioMutedByACutOffTaskIsRestoredAtStart() = runBlocking {
        device.setAudioMode("com.example.video", "allow")
        val before = TaskRecovery(context, shared(device))
        AudioMute(ShellAudio(device), before.beginRun("run-1")).mute("com.example.video")
        // A task that ended normally leaves nothing behind.
        AudioMute(ShellAudio(device), before.beginRun("run-2")).mute("com.example.music")
        before.endRun("run-2")
        assertEquals("ignore", device.getAudioMode("com.example.video"))

        // The process died; the next one recovers.
        val after = TaskRecovery(context, shared(device))
        assertEquals(listOf("run-1"), after.leftOver())
        assertEquals(1, after.recover())
        assertEquals("allow", device.getAudioMode("com.example.video"))
        assertTrue(after.leftOver().isEmpty())
    }

    @Test
    fun withoutTheShellHelperTheMarkersWaitForTheNextStart() = runBlocking {
        AudioMute(ShellAudio(device), TaskRecovery(context, shared(device)).beginRun("run-3")).mute("com.example.game")
        val noHelper = TaskRecovery(context, shared(null), shellWaitMs = 200)
        assertEquals(0, noHelper.recover())
        assertEquals(listOf("run-3"), noHelper.leftOver())
        assertEquals(1, TaskRecovery(context, shared(device)).recover())
        assertEquals("default", device.getAudioMode("com.example.game"))
    }

    /** A paste cut off by a process death: the clipboard still holding the pasted text gets the user's text back at start. */
    @Test
    fun aClipboardLeftHoldingAPasteGetsTheUsersTextBackAtStart() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        TaskRecovery(context, shared(device)).clip.save("my note", "eggs")
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "eggs"))
        TaskRecovery(context, shared(device)).recover()
        assertEquals("my note", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
