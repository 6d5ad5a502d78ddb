package com.dradedex.agent.core.record

/** Read access to recorded runs: a run's summary and its event log. */
interface RunRecords {
    suspend fun summary(runId: String): RunSummary?

    suspend fun events(runId: String): List<RunEvent>
}
