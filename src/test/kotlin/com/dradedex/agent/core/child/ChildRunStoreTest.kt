package com.dradedex.agent.core.child

import com.dradedex.agent.task.FileChildRunStore
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChildRunStoreTest {
    @Test
    fun childStillRunningAtRestartComesBackUnknown() {
        val file = File(Files.createTempDirectory("child").toFile(), "children.json")
        val store = FileChildRunStore(file)
        store.save(ChildRecord("c1", "p1", ChildPhase.Running, null, 1L))
        store.save(ChildRecord("c2", "p1", ChildPhase.Completed, "done", 2L))

        val reopened = FileChildRunStore(file)
        assertEquals(ChildPhase.Unknown, reopened.get("c1")!!.phase)
        assertEquals("done", reopened.get("c2")!!.result)
        assertEquals(listOf("c1", "c2"), reopened.all().map { it.id })
    }
}
