package com.dradedex.agent.core.usage

import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.core.model.ModelSession
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role
import com.dradedex.agent.core.model.Usage
import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.settings.RoleChoice
import com.dradedex.agent.settings.newStore
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ModelServer

@RunWith(RobolectricTestRunner::class)
class UsageTest {
    @Test
    fun modelCallsAreCountedPerModelPerWeek() = runBlocking {
        ModelServer().use { server ->
            val dir = Files.createTempDirectory("usage").toFile()
            val ledger = UsageLedger(File(dir, "usage.json"), { ZoneOffset.UTC })
            val store = newStore(dir, ledger)
            val p = store.saveProvider(
                Provider("stub", "Stub", ProviderConfig.Kind.Anthropic, server.baseUrl, listOf(ModelOption("stub-small"))),
                listOf("sk"), tested = true,
            )
            store.choose(ModelRole.Main, RoleChoice.Model(store.configOf(p.id, "stub-small").id))
            val model = store.modelFor(ModelRole.Main, ModelSession.create())
            repeat(2) { model.complete(null, listOf(Message(Role.User, listOf(Part.Text("count me")), Author.User)), emptyList()) }

            val report = UsageQuery.report(UsageLedger(File(dir, "usage.json")).snapshot(), UsageRange.Week, Instant.now(), ZoneOffset.UTC, mapOf("stub" to "Stub"))
            val row = report.providers.single()
            assertEquals("Stub", row.name)
            assertEquals(2L, row.totals.calls)
            assertTrue(row.totals.tokens > 0)
            assertEquals(1f, row.share)
            assertEquals("stub-small", report.models.single().model)
            assertEquals(7, report.days.size)
            assertEquals(row.totals.tokens, report.days.last().tokens)
        }
    }

    @Test
    fun oldDaysAndRemovedProvidersInReport() {
        val now = Instant.parse("2026-03-10T12:00:00Z")
        fun rec(p: String, day: String, input: Long) = UsageRecord(p, "m", UsagePurpose.Main, day, input = input, calls = 1)
        val records = listOf(rec("a", "2026-03-10", 30), rec("gone", "2026-03-04", 10), rec("a", "2026-03-03", 999))
        val report = UsageQuery.report(records, UsageRange.Week, now, ZoneOffset.UTC, mapOf("a" to "A"))
        // 03-03 is the eighth day back and falls out of the week.
        assertEquals(listOf("a" to 30L, "gone" to 10L), report.providers.map { it.id to it.totals.tokens })
        assertTrue(report.providers.last().deleted)
        assertEquals(0.75f, report.providers.first().share)
    }

    @Test
    fun runBudgetWarnsThenStops() {
        val breaker = BudgetBreaker(TaskBudget(maxTokens = 1_000))
        assertTrue(breaker.recordModelCall(Usage(500, 100)) is BudgetWatermark.Normal)
        val warn = breaker.recordModelCall(Usage(150, 100))
        assertTrue(warn is BudgetWatermark.Warning)
        assertTrue(breaker.shouldDowngradeToLight())
        val over = breaker.recordModelCall(Usage(100, 100))
        assertTrue(over is BudgetWatermark.Exceeded)
        assertEquals(1_050L, over.snapshot.tokensUsed)
    }
}
