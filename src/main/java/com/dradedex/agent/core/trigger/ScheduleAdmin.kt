package com.dradedex.agent.core.trigger

/**
 * Manages the saved plans of one conversation. Each change reports whether a plan with that id
 * was found in the conversation [threadId] and changed.
 */
interface ScheduleAdmin {
    suspend fun list(threadId: String): List<TriggerDefinition>
    suspend fun setEnabled(threadId: String, triggerId: String, enabled: Boolean): Boolean
    suspend fun runNow(threadId: String, triggerId: String): Boolean
    suspend fun remove(threadId: String, triggerId: String): Boolean
    suspend fun reschedule(threadId: String, triggerId: String, atMs: Long): Boolean
}
