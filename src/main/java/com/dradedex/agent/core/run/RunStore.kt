package com.dradedex.agent.core.run

/** The durable rows of runs, by id. */
interface RunStore {
    fun save(run: StoredRun)

    fun get(id: RunId): StoredRun?

    fun all(): List<StoredRun>

    /**
     * Marks every [RunPhase.Running] row whose id is not in [live] as [RunPhase.Interrupted]
     * (its process died) and returns the rows it changed.
     */
    fun interruptUnfinished(live: Set<RunId>): List<StoredRun>
}

/** A run store that lives as long as the process (for sessions that need no recovery). */
class MemoryRunStore : RunStore {
    private val rows = linkedMapOf<RunId, StoredRun>()

    @Synchronized override fun save(run: StoredRun) { rows[run.id] = run }

    @Synchronized override fun get(id: RunId): StoredRun? = rows[id]

    @Synchronized override fun all(): List<StoredRun> = rows.values.toList()

    @Synchronized override fun interruptUnfinished(live: Set<RunId>): List<StoredRun> =
        rows.values.filter { it.phase == RunPhase.Running && it.id !in live }
            .map { it.copy(phase = RunPhase.Interrupted) }
            .onEach { rows[it.id] = it }
}
