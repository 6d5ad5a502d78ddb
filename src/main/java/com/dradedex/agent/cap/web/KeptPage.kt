package com.dradedex.agent.cap.web

/**
 * A page left open after its run, tied to the chat ([conversationId]) and, when a run kept it,
 * to that run ([runId]).
 */
data class KeptPage(val page: WebTab, val conversationId: String, val runId: String?)
