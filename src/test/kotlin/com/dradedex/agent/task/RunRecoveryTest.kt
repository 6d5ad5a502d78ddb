package com.dradedex.agent.task

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.RunRecoveryOutcomes
import com.dradedex.agent.core.run.DeliveryState
import com.dradedex.agent.core.run.Outbox
import com.dradedex.agent.core.run.RunId
import com.dradedex.agent.core.run.RunPhase
import com.dradedex.agent.core.run.StoredRun
import com.dradedex.agent.localRunner
import com.dradedex.agent.waitUntil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs cut off by a process death are settled at the next start. */
@RunWith(RobolectricTestRunner::class)
class RunRecoveryTest {
    private val app = ApplicationProvider.getApplicationContext<HanaApp>()

    @Test
    fun cutOffRunsAreSettledAndTheirResultsDeliveredAgain() {
        val dir = File(app.filesDir, "recovery-test").apply { mkdirs() }
        val store = FileRunStateStore(File(dir, "runs.json"))
        val outbox = Outbox(FileOutboxStore(File(dir, "outbox.json")))
        val talking = app.conversations.newConversation()
        val answered = app.conversations.newConversation()
        // One run died mid-way; the other had its answer but not its delivery.
        store.save(StoredRun(RunId("run-1"), talking, "check the weather"))
        store.save(StoredRun(RunId("run-2"), answered, "sum the bills", reply = "42 in all", deliveryId = "result:run-2"))
        val local = LocalChannel(localRunner(app))
        val recovery = RunRecovery(store, outbox, { if (it == "local") local else null }, RunRecoveryOutcomes(app),
            app.conversations, CoroutineScope(Dispatchers.Default))

        assertEquals(setOf("run-1", "run-2"), recovery.recover().map { it.id.value }.toSet())
        waitUntil("not settled", 10_000) { store.get(RunId("run-2"))?.phase == RunPhase.Ended && app.conversations.turns(talking).isNotEmpty() }
        // The cut-off run is told in its conversation; the answer went out again as a notification.
        assertEquals("failed", app.conversations.turns(talking).single().status)
        assertEquals(DeliveryState.Delivered, outbox.get("result:run-2")?.state)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any { it.channelId == TaskService.RESULT_CHANNEL && it.extras.getCharSequence("android.text") == "42 in all" })
        // A second start finds nothing left to do.
        assertTrue(recovery.recover().isEmpty())
    }
}
