package com.dradedex.agent.chat

/** What deleting a conversation would also stop: its running task and its schedules. */
data class DeleteImpact(val runningTask: Boolean, val schedules: Int)
