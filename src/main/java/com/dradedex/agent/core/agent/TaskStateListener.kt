package com.dradedex.agent.core.agent

/** Default for the task-state hook: does nothing. */
internal suspend fun ignoreTaskStates(listener: (TaskState) -> Unit) = Unit
