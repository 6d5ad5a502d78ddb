package com.dradedex.agent.core.child

/** Durable store of child-run records, keyed by child run id. */
interface ChildRunStore {
    fun save(record: ChildRecord)
    fun get(id: String): ChildRecord?
    fun all(): List<ChildRecord>
}
