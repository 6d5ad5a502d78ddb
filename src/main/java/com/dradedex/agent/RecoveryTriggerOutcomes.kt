package com.dradedex.agent

import com.dradedex.agent.task.TriggerOutcomes
import com.dradedex.agent.task.TriggerRuntime

// the recovery walker's outcome reports, passed on to TriggerRuntime.
class RecoveryTriggerOutcomes(private val app: HanaApp) : TriggerOutcomes {
  /**
   * key and reason pass through unchanged with this app added; nothing is filtered or retried
   * here.
   */
  override fun interrupted(key: String, reason: String) = TriggerRuntime.interrupted(app, key, reason)
  override fun delivered(key: String) = TriggerRuntime.delivered(app, key)
  override fun actionFailed(key: String, reason: String) = TriggerRuntime.actionFailed(app, key, reason)
}

/** The name HanaApp gives run recovery its trigger outcomes by. */
typealias RunRecoveryOutcomes = RecoveryTriggerOutcomes
