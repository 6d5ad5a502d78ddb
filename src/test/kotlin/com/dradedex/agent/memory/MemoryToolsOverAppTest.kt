package com.dradedex.agent.memory

import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.core.general.FactAssert
import com.dradedex.agent.core.general.MemorySave
import com.dradedex.agent.core.general.MemorySearch
import com.dradedex.agent.core.memory.UserUtterances
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.EvidenceLog
import com.dradedex.agent.core.tool.ToolConfig
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolIndex
import com.dradedex.agent.core.visual.Shots
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryToolsOverAppTest {
    @Test
    fun memoryToolsSaveSearchAndAssertFactsOverAppMemory() = runBlocking {
        stubs.AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<HanaApp>()
        val said = UserUtterances().apply { add("my sister is called Ana") }
        val ctx = ToolContext(
            ToolConfig(false, null, false, null, false, false, app.memory.store(), null, said, "c1", null,
                factGraph = app.memory.factGraph()),
            EvidenceLog(), ToolIndex(emptyList()), null, Shots(),
        )
        suspend fun run(t: AgentTool, vararg kv: Pair<String, String>) =
            t.execute(Args(t.def, JsonObject(kv.associate { it.first to JsonPrimitive(it.second) })), ctx)

        run(MemorySave, "kind" to "fact", "content" to "Sister is called Ana", "quote" to "my sister is Bea")
        assertTrue(app.memory.store().items.value.isEmpty())
        run(MemorySave, "kind" to "fact", "content" to "Sister is called Ana", "quote" to "my sister is called Ana")
        assertEquals(listOf("Sister is called Ana"), app.memory.store().items.value.map { it.content })
        val bin = File(app.filesDir, "memory/memory.bin")
        assertFalse(String(bin.readBytes(), Charsets.ISO_8859_1).contains("Ana"))
        assertTrue(run(MemorySearch, "query" to "sister Ana").content.toString().contains("Sister is called Ana"))

        run(FactAssert, "subject" to "user", "relation" to "lives in", "objectValue" to "Lisbon")
        assertEquals("Lisbon", app.memory.factGraph().relatedFacts("where does user live", hops = 1).single().objectValue)
    }
}
