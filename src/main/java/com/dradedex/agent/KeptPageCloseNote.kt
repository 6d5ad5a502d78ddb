package com.dradedex.agent

import android.util.Log

import com.dradedex.agent.cap.web.KeptPage
import com.dradedex.agent.core.cap.web.KeptPageClose

// log-only: a store failure is reported and otherwise ignored.
suspend fun noteKeptPageClosing(
  app: HanaApp,
  page: KeptPage,
  runId: String,
  close: KeptPageClose,
) {
  runCatching {
    // only the turn's wire changes, set to the close's wire; other fields are copied unchanged.
    app.conversations.updateTurn(page.conversationId, runId) { it.copy(keptPageClosed = close.wire) }
  }.onFailure {
    Log.w("HanaApp", "could not note the kept page closing", it)
  }
}

/** The name HanaApp's page keeper calls the closing note by. */
val pageClosedHandler: suspend (HanaApp, KeptPage, String, KeptPageClose) -> Unit = ::noteKeptPageClosing
