package com.dradedex.agent.core.selfcheck

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelfCheckRunnerTest {
    private val facts = DeviceFacts("Acme", "A1", "15", 35, "1.0")

    @Test
    fun aFailedStepSkipsTheStepsThatNeedItAndTheReportSaysWhy() = runBlocking {
        val runner = SelfCheckRunner(object : SelfCheckProbe {
            override suspend fun facts() = facts
            override suspend fun run(check: SelfCheck): CheckResult = when (check) {
                SelfCheck.VIRTUAL_DISPLAY -> CheckResult(check, CheckStatus.Fail, Advice.DisplayFailed)
                SelfCheck.SANDBOX -> { delay(10_000); CheckResult(check, CheckStatus.Pass) }
                SelfCheck.BROWSER -> error("no webview")
                else -> CheckResult(check, CheckStatus.Pass)
            }
        }, perCheckMs = 200)
        runner.run()

        val s = runner.state.value
        assertEquals(SelfCheckState.Phase.Done, s.phase)
        assertEquals(CheckStatus.Pass, s.of(SelfCheck.HELPER).status)
        assertEquals(Advice.DisplayFailed, s.of(SelfCheck.VIRTUAL_DISPLAY).advice)
        assertEquals(SelfCheck.VIRTUAL_DISPLAY, s.of(SelfCheck.APP_LAUNCH).blockedBy)
        assertEquals(SelfCheck.ACTIONS, s.of(SelfCheck.MAIN_SCREEN).blockedBy)
        assertEquals(CheckStatus.Pass, s.of(SelfCheck.APP_COPIES).status)
        assertEquals(Advice.TimedOut, s.of(SelfCheck.SANDBOX).advice)
        assertEquals(Advice.Error, s.of(SelfCheck.BROWSER).advice)
        val report = SelfCheckReport.render(s) { it.replace("Acme", "***") }
        assertTrue(report.contains("*** A1, Android 15 (API 35)"))
        assertTrue(report.contains("APP_LAUNCH: Skipped · needs VIRTUAL_DISPLAY"))
        assertEquals(
            "https://example.org/issues/new?title=Self-check+on+Acme+A1%2C+Android+15+%28API+35%29%2C+app+1.0",
            SelfCheckReport.issueUrl("https://example.org/issues/", s.facts),
        )
    }
}
