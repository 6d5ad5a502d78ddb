/*
 * Loads and saves the whole list of temporal facts together.
 */
package com.dradedex.agent.core.memory

/** 时序事实的持久化。 */
interface TemporalFactPersistence {
    fun load(): List<TemporalFact>
    fun save(facts: List<TemporalFact>)
}
