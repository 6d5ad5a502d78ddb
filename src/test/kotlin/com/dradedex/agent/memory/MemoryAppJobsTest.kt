package com.dradedex.agent.memory

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.core.memory.MemoryKind
import com.dradedex.agent.core.memory.MemoryNote
import com.dradedex.agent.core.memory.MemorySource
import com.dradedex.agent.core.memory.MemoryStatus
import com.dradedex.agent.core.memory.NoteKind
import com.dradedex.agent.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MemoryAppJobsTest {
    private lateinit var app: HanaApp
    private val src = MemorySource("user_said", "I always want a receipt", atMs = 1L)

    @Before
    fun setUp() {
        stubs.AndroidKeyStoreStandIn.install()
        app = ApplicationProvider.getApplicationContext()
    }

    private fun waitFor(what: String, ok: () -> Boolean) =
        waitUntil("timed out: $what", 10_000, { shadowOf(Looper.getMainLooper()).idle() }, ok)

    @Test
    fun learningNotesApproveRejectAndUndoThroughTheChat() {
        val store = app.memory.store()
        val proc = store.add(MemoryKind.procedure, "Always asks for a receipt", emptyList(), src).getOrThrow()
        val fact = store.add(MemoryKind.fact, "Wants receipts by mail", emptyList(), src).getOrThrow()
        val pref = store.add(MemoryKind.preference, "Prefers paper receipts", emptyList(), src).getOrThrow()
        val pending = MemoryNote(NoteKind.pending, proc.item.id, proc.undoToken, proc.item.id)
        val added = MemoryNote(NoteKind.added, fact.item.id, fact.undoToken, null)
        val other = MemoryNote(NoteKind.added, pref.item.id, pref.undoToken, null)
        app.memory.publish(RunNotes("c1", "r1", listOf(pending, added, other)))

        app.chat.approveNote("r1", pending)
        waitFor("approved") { app.memory.notes.value["r1"]!!.memoryNotes.first().pendingId == null }
        assertEquals(MemoryStatus.active, store.items.value.single { it.id == proc.item.id }.status)

        app.chat.undoNote("r1", added)
        waitFor("undone") { app.memory.notes.value["r1"]!!.memoryNotes.size == 2 }
        app.chat.rejectNote("r1", other)
        waitFor("rejected") { app.memory.notes.value["r1"]!!.memoryNotes.size == 1 }
        assertEquals(listOf(proc.item.id), store.items.value.map { it.id })
    }

    @Test
    fun idleJobIsScheduledAndItsRunConsolidatesAppMemory() {
        val js = app.getSystemService(JobScheduler::class.java)!!
        waitFor("scheduled") { js.getPendingJob(SleepConsolidationScheduler.JOB_ID) != null }
        val info = js.getPendingJob(SleepConsolidationScheduler.JOB_ID)!!
        assertEquals(SleepConsolidationJobService::class.java.name, info.service.className)
        assertTrue(info.isRequireDeviceIdle && info.isPeriodic)

        val store = app.memory.store()
        store.add(MemoryKind.preference, "Prefers oat milk", listOf("milk"), src).getOrThrow()
        store.add(MemoryKind.preference, "Prefers  oat milk ", listOf("coffee"), src).getOrThrow()
        app.memory.factGraph().assertFact("user", "lives in", "Lisbon")

        val service = Robolectric.setupService(SleepConsolidationJobService::class.java)
        assertTrue(service.onStartJob(jobParameters()))
        waitFor("job finished") { shadowOf(service).isJobFinished }
        assertEquals(false, shadowOf(service).isRescheduleNeeded)
        assertEquals(1, store.items.value.size)
        val md = File(app.filesDir, "memory/MEMORY.md").readText()
        assertTrue(md, md.contains("Prefers oat milk") && md.contains("Lisbon"))
        assertTrue(File(app.filesDir, "memory/routines.json").exists())
    }

    /** JobParameters has no public constructor: fill the hidden one with empty values. */
    private fun jobParameters(): JobParameters {
        val c = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        c.isAccessible = true
        val args = c.parameterTypes.map<Class<*>, Any?> {
            when (it) {
                Int::class.javaPrimitiveType -> SleepConsolidationScheduler.JOB_ID
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
        return c.newInstance(*args.toTypedArray()) as JobParameters
    }
}
