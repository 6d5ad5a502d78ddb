package com.dradedex.agent.core.agent

/** The before-accept default: always accept. */
internal suspend fun autoAccept(text: String): BeforeAccept.Accept = BeforeAccept.Accept
