package com.dradedex.agent

import com.dradedex.agent.core.run.ChannelPeer
import com.dradedex.agent.core.run.Delivery
import com.dradedex.agent.core.run.SendOutcome
import com.dradedex.agent.task.TaskService

// the recovered run's delivery is shown as a notification; the notification
// channels are ensured first, and the result gets a fresh id.
suspend fun notifyRecoveredDelivery(app: HanaApp, peer: ChannelPeer, delivery: Delivery): SendOutcome {
  // channels are ensured on every call, before the delivery is notified.
  TaskService.ensureChannels(app)
  // each delivery is notified with an id taken from nextResultId for this call.
  return TaskService.notifyDelivery(app, delivery, TaskService.nextResultId())
}

/** The local channel's runner as HanaApp names it: recovered deliveries become notifications. */
fun localRunner(app: HanaApp): suspend (ChannelPeer, Delivery) -> SendOutcome =
  { peer, delivery -> notifyRecoveredDelivery(app, peer, delivery) }
