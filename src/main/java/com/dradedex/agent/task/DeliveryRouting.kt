package com.dradedex.agent.task

import android.content.Context
import com.dradedex.agent.core.run.ChannelPeer
import com.dradedex.agent.core.run.Delivery
import com.dradedex.agent.core.run.SendOutcome

/**
 * The delivery route: a live ask only refreshes its run's notifications;
 * everything else is posted as a notification.
 */
internal suspend fun TaskService.deliverOrNotify(peer: ChannelPeer, delivery: Delivery): SendOutcome {
    // An ask reports Delivered without posting anything, even when no run matches its thread.
    if (delivery is Delivery.Ask) {
        (center.byConversation(delivery.threadId) as TaskRun?)?.let { refreshNotifications(it) }
        return SendOutcome.Delivered
    }
    val runKey = (delivery as? Delivery.Result)?.threadId
        ?.let { center.byConversation(it) as TaskRun? }
        ?.takeIf { !it.parallel }
        ?.let { 2 }
    // A result of a known non-parallel run posts under id 2; anything else
    // gets a fresh result id.
    val id = runKey ?: TaskService.nextResultId()
    return TaskService.notifyDelivery(this as Context, delivery, id)
}
