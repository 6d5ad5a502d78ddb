package com.dradedex.agent.ui

import com.dradedex.agent.core.agent.TaskState

/** One task, as the screens page shows it. */
data class ScreenRow(
    val key: String,
    /** Which chat this task serves. */
    val conversationId: String,
    /** The user's words for this task. */
    val goal: String,
    /** Display id; negative means the task has no app display. */
    val displayId: Int,
    val state: TaskState,
    /** What is in the foreground of that display; null when unknown. */
    val foreground: String? = null,
    /** True for a browser task. */
    val web: Boolean = false,
    /** Actions taken. */
    val acted: Int = 0,
)
