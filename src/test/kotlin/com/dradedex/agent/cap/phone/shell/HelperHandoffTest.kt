package com.dradedex.agent.cap.phone.shell

import android.app.Application
import android.os.Bundle
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.shell.HelperHandoff
import com.dradedex.agent.core.shell.HelperLink
import com.dradedex.agent.core.shell.HelperRestorePolicy
import com.dradedex.agent.core.shell.RestoreWish
import com.dradedex.agent.shell.IHanaShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShellDeviceStandIn
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HelperHandoffTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val shellPid = 4242

    private fun attachExtras(hub: HelperHub, helper: IHanaShell?, nonce: String = hub.nonce()) = Bundle().apply {
        helper?.let { putBinder(HelperHandoff.KEY_BINDER, it.asBinder()) }
        putString(HelperHandoff.KEY_NONCE, nonce)
        putInt(HelperHandoff.KEY_UID, HelperHandoff.SHELL_UID)
        putInt(HelperHandoff.KEY_PID, shellPid)
        putString(HelperHandoff.KEY_APK, app.applicationInfo.sourceDir)
        putInt(HelperHandoff.KEY_RESTORES, 2)
        putLong(HelperHandoff.KEY_RESTORED_AT, 1_000L)
    }

    @Test
    fun theShellHelperIsHandedBackAndRestartedWhenItDrops() {
        val hub = HelperHub(app)
        val device = ShellDeviceStandIn()
        val first = hub.nonce()
        val reply = hub.handoff(HelperHandoff.SHELL_UID, shellPid, attachExtras(hub, device))
        assertTrue(reply.getBoolean(HelperHandoff.KEY_ACCEPTED))
        assertSame(device, hub.shell.value)
        assertEquals(2, hub.restores.value!!.recent)
        // The helper's next handoff must carry the fresh nonce; the used one no longer works.
        val next = reply.getString(HelperHandoff.KEY_NEXT)
        assertNotEquals(first, next)
        assertEquals(next, hub.nonce())

        // The link follows the hub; when the helper drops it asks for a restart, which the policy allows.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        val asks = CopyOnWriteArrayList<String>()
        val policy = HelperRestorePolicy()
        val wish = RestoreWish(capsule = false, busy = true, consent = false, accessibility = false)
        val link = HelperLink(hub.shell, scope, release = {}, need = {
            asks += policy.decide(wish, appBack = false, now = 60_000L * asks.size).name
        })
        link.bind()
        assertSame(device, link.shell.value)
        hub.drop()
        assertTrue(link.dropped.value)
        assertEquals(listOf("Restore"), asks)
        link.unbind()
        scope.cancel()
    }

    @Test
    fun onlyTheShellUidWithTheRightNonceAndApkIsAccepted() {
        val hub = HelperHub(app)
        val device = ShellDeviceStandIn()
        fun reason(uid: Int, pid: Int, extras: Bundle) =
            hub.handoff(uid, pid, extras).getString(HelperHandoff.KEY_REASON)

        assertEquals("NotShell", reason(Process.myUid(), shellPid, attachExtras(hub, device)))
        assertEquals("IdMismatch", reason(HelperHandoff.SHELL_UID, shellPid + 1, attachExtras(hub, device)))
        assertEquals("BadNonce", reason(HelperHandoff.SHELL_UID, shellPid, attachExtras(hub, device, nonce = "guess")))
        assertEquals("NoBinder", reason(HelperHandoff.SHELL_UID, shellPid, attachExtras(hub, null)))
        val moved = attachExtras(hub, device).apply { putString(HelperHandoff.KEY_APK, "/data/app/old/base.apk") }
        assertEquals("StaleApk", reason(HelperHandoff.SHELL_UID, shellPid, moved))
        assertNull(hub.shell.value)
        assertNull(hub.openDevtoolsSocket("chrome_devtools_remote"))
    }

    @Test
    fun restoresBackOffAfterThreeInTenMinutes() {
        val policy = HelperRestorePolicy()
        val wish = RestoreWish(capsule = true, busy = false, consent = false, accessibility = false)
        val minutes = listOf(0L, 1L, 2L, 5L, 10L).map { policy.decide(wish, appBack = false, now = it * 60_000L) }
        assertEquals(
            listOf(HelperRestorePolicy.Decision.Restore, HelperRestorePolicy.Decision.Restore, HelperRestorePolicy.Decision.Restore,
                HelperRestorePolicy.Decision.BackedOff, HelperRestorePolicy.Decision.Restore),
            minutes,
        )
        val report = policy.report(10 * 60_000L)
        assertFalse(report.empty)
        assertEquals(5 * 60_000L, report.gaveUpAtMs)
        val idle = RestoreWish(capsule = false, busy = false, consent = true, accessibility = false)
        assertEquals(HelperRestorePolicy.Decision.NotWanted, policy.decide(idle, appBack = false, now = 0))
        assertEquals(HelperRestorePolicy.Decision.AppBack, policy.decide(wish, appBack = true, now = 0))
    }
}
