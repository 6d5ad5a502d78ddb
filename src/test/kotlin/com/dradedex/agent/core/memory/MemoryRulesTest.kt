package com.dradedex.agent.core.memory

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryRulesTest {
    private class ListPersistence(var fail: Boolean = false) : MemoryPersistence {
        var saved: List<MemoryItem> = emptyList()
        override fun load(): List<MemoryItem> { if (fail) throw java.io.IOException("locked"); return saved }
        override fun save(items: List<MemoryItem>) { saved = items }
    }

    private var n = 0
    private val src = MemorySource("user_said", "q", atMs = 1L)

    @Test
    fun storeRejectsSecretsKeepsProceduresPendingAndUndoes() {
        val p = ListPersistence()
        val store = MemoryStore(p, { 10L }, { "m${n++}" })
        val secret = store.add(MemoryKind.fact, "wifi password: hunter2x", emptyList(), src)
        assertEquals("sensitive", (secret.exceptionOrNull() as MemoryRejected).code)
        assertEquals("sensitive", (store.add(MemoryKind.fact, "card 4111 1111 1111 1111", emptyList(), src)
            .exceptionOrNull() as MemoryRejected).code)
        assertNull(SensitiveFilter.hit("order number 1234 5678 9012 3456"))

        val proc = store.add(MemoryKind.procedure, "Always confirm before paying", emptyList(), src).getOrThrow()
        assertEquals(MemoryStatus.pending, proc.item.status)
        assertTrue(store.approve(proc.item.id))
        val upd = store.update(proc.item.id, "Confirm twice before paying").getOrThrow()
        assertEquals("Always confirm before paying", upd.item.replaces)
        assertTrue(store.undo(upd.undoToken))
        assertEquals("Always confirm before paying", p.saved.single().content)
        assertTrue(store.undo(proc.undoToken))
        assertTrue(p.saved.isEmpty())
    }

    @Test
    fun unreadableStoreRefusesWritesUntilItLoads() {
        val p = ListPersistence(fail = true)
        val store = MemoryStore(p, { 10L }, { "m${n++}" })
        assertFalse(store.available)
        assertEquals("unavailable", (store.add(MemoryKind.fact, "x y z", emptyList(), src)
            .exceptionOrNull() as MemoryRejected).code)
        p.fail = false
        assertTrue(store.add(MemoryKind.fact, "Likes tea", emptyList(), src).isSuccess)
        assertTrue(store.available)
    }

    @Test
    fun factGraphSupersedesAndKeepsHistory() {
        val file = File(Files.createTempDirectory("facts").toFile(), "g.json")
        var now = 100L
        val g = TemporalFactGraph(file, clock = { now })
        val lisbon = g.assertFact("user", "lives in", "Lisbon")
        now = 200L
        val porto = g.assertFact("user", "lives in", "Porto")
        val history = g.historyOf("User", "lives in")
        assertEquals(listOf(lisbon.id, porto.id), history.map { it.id })
        assertEquals(200L, history.first().invalidAt)
        assertEquals(porto.id, history.first().supersededBy)
        assertEquals(listOf(lisbon.id), g.snapshotAt(150L).map { it.id })
        // Reloaded from the file, related facts are found through the shared entity.
        g.assertFact("Porto", "is in", "Portugal", supersedeExisting = false)
        val again = TemporalFactGraph(file)
        assertEquals(setOf("Porto", "Portugal"), again.relatedFacts("where does user live", hops = 2).map { it.objectValue }.toSet())
        val rejected = runCatching { g.assertFact("user", "pin", "password: abcd1234") }.exceptionOrNull()
        assertEquals("sensitive", (rejected as MemoryRejected).code)
    }

    @Test
    fun fullStoreKeepsItsMemoryWhenTheArchiveCannotBeWritten() {
        val archive = object : MemoryArchivePersistence {
            override fun loadArchive() = emptyList<MemoryItem>()
            override fun appendArchive(items: List<MemoryItem>) { throw java.io.IOException("disk full") }
        }
        val store = MemoryStore(ListPersistence(), { 10L }, { "m${n++}" }, limit = 1, archivePersistence = archive)
        store.add(MemoryKind.fact, "Likes tea", emptyList(), src)
        runCatching { store.add(MemoryKind.fact, "Owns a bike", emptyList(), src) }
        assertEquals(listOf("Likes tea"), store.items.value.map { it.content })
    }

    @Test
    fun unreadableTaskMemoryFileIsNotOverwritten() {
        val file = File(Files.createTempDirectory("tasks").toFile(), "t.json")
        file.writeText("[{\"id\":")
        TaskMemoryStore(file).add(TaskMemory("t1", "read mail", "done", timestamp = 1L))
        assertEquals("[{\"id\":", file.readText())
    }

    @Test
    fun unreadableFactFileIsNotOverwritten() {
        val file = File(Files.createTempDirectory("facts").toFile(), "g.json")
        file.writeText("[{\"id\":")
        runCatching { TemporalFactGraph(file).assertFact("user", "lives in", "Porto") }
        assertEquals("[{\"id\":", file.readText())
    }
}
