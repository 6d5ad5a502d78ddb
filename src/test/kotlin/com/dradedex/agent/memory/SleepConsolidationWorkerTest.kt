package com.dradedex.agent.memory

import com.dradedex.agent.core.memory.MarkdownMemoryFile
import com.dradedex.agent.core.memory.MemoryItem
import com.dradedex.agent.core.memory.MemoryKind
import com.dradedex.agent.core.memory.MemoryPersistence
import com.dradedex.agent.core.memory.MemorySource
import com.dradedex.agent.core.memory.MemoryStore
import com.dradedex.agent.core.memory.TaskMemory
import com.dradedex.agent.core.memory.TaskMemoryStore
import com.dradedex.agent.core.memory.TemporalFactGraph
import java.io.File
import java.nio.file.Files
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SleepConsolidationWorkerTest {
    private class ListPersistence : MemoryPersistence {
        var saved: List<MemoryItem> = emptyList()
        override fun load() = saved
        override fun save(items: List<MemoryItem>) { saved = items }
    }

    private val dir: File = Files.createTempDirectory("sleep").toFile()
    private var n = 0
    private val day = 86_400_000L
    private val t0 = 1_700_000_000_000L

    private fun store() = MemoryStore(ListPersistence(), { t0 }, { "id${n++}" })

    private fun worker(store: MemoryStore, tasks: TaskMemoryStore, graph: TemporalFactGraph) =
        SleepConsolidationWorker(
            memoryStore = store,
            taskMemoryStore = tasks,
            factGraph = graph,
            markdownFile = MarkdownMemoryFile(File(dir, "memory/MEMORY.md")),
            routinesFile = File(dir, "memory/routines.json"),
            zoneId = ZoneOffset.UTC,
            clock = { t0 },
            ioDispatcher = Dispatchers.Unconfined,
        )

    @Test
    fun idleRunConsolidatesWritesMarkdownAndRoutinesAndReadsEditsBack() = runBlocking {
        val store = store()
        val src = MemorySource("user_said", "I drink oat milk", atMs = t0)
        store.add(MemoryKind.preference, "Prefers oat milk", listOf("milk"), src)
        store.add(MemoryKind.preference, "Prefers  oat milk ", listOf("coffee"), src)
        val tasks = TaskMemoryStore(File(dir, "memory/task_memory.json"), clock = { t0 })
        for (d in 0..2) {
            tasks.add(TaskMemory("t$d", "read mail then notes", "done",
                apps = listOf("com.example.mail", "com.example.notes"), timestamp = t0 - d * day))
        }
        val graph = TemporalFactGraph(File(dir, "memory/fact_graph.json"), clock = { t0 })
        graph.assertFact("user", "lives in", "Lisbon")

        val w = worker(store, tasks, graph)
        assertNull(w.onIdleTick(isDeviceIdle = false))
        val report = w.onIdleTick(isDeviceIdle = true)!!
        assertEquals(1, report.deduplicatedCount)
        assertEquals(1, store.items.value.size)
        assertTrue(report.routinesDetected.any { it.appSequence == listOf("com.example.mail", "com.example.notes") })
        // Within the minimum interval the next idle tick does nothing.
        assertNull(w.onIdleTick(isDeviceIdle = true, nowMs = t0 + 1000))

        val md = File(dir, "memory/MEMORY.md")
        val text = md.readText()
        assertTrue(text, text.contains("Prefers oat milk") && text.contains("Lisbon"))
        val routines = File(dir, "memory/routines.json").readText()
        assertTrue(routines.contains(report.routinesDetected.first().id))
        // A new worker reads the saved routines back.
        assertEquals(report.routinesDetected, worker(store, tasks, graph).routines.value)

        // The user edits the Markdown: changes one entry and adds another by hand.
        md.writeText(text.replace("Prefers oat milk", "Prefers soy milk")
            .replace("## 事实 (Facts)\n", "## 事实 (Facts)\n- Has a cat named Miso\n"))
        val sync = w.syncMarkdownEdits()
        assertEquals(1, sync.updated)
        assertEquals(1, sync.added)
        val items = store.items.value
        assertTrue(items.any { it.kind == MemoryKind.preference && it.content == "Prefers soy milk" })
        val cat = items.single { it.content == "Has a cat named Miso" }
        assertEquals(MemoryKind.fact, cat.kind)
        assertEquals("manual", cat.source.type)
        assertTrue(md.readText().contains("<!-- hana:id=${cat.id};"))
    }
}
