package com.dradedex.agent.task

import com.dradedex.agent.R
import com.dradedex.agent.chat.ConversationStore
import com.dradedex.agent.core.agent.Turn
import com.dradedex.agent.core.run.Channel
import com.dradedex.agent.core.run.ChannelPeer
import com.dradedex.agent.core.run.Delivery
import com.dradedex.agent.core.run.DeliveryState
import com.dradedex.agent.core.run.Outbox
import com.dradedex.agent.core.run.RunId
import com.dradedex.agent.core.run.RunPhase
import com.dradedex.agent.core.run.RunStore
import com.dradedex.agent.core.run.StoredRun
import com.dradedex.agent.i18n.tr
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Resolves runs that were interrupted when the process died.
 *
 *   - Liveness: runs listed as live are not reclaimed. [recover] runs once and
 *     leaves those untouched.
 *
 *   - Settlement: a [RunPhase.Interrupted] run gets its result delivered if it
 *     has one, or a notice that it was interrupted.
 *
 * [settleInterrupted] may be called several times; the mutex keeps two passes
 * from settling the same run at once.
 */
class RunRecovery(
    private val store: RunStore,
    private val outbox: Outbox,
    private val channelFor: (String) -> Channel?,
    private val runs: TriggerOutcomes,
    private val replies: ConversationStore,
    private val scope: CoroutineScope,
) {
    /**
     * Set by the first recover call; every later call returns at once.
     */
    private val done = AtomicBoolean(false)
    private val lock = Mutex()

    /** Reclaims interrupted rows once. Returns the runs it touched. */
    fun recover(live: Set<RunId> = emptySet()): List<StoredRun> {
        // compareAndSet lets exactly one caller through, even when two call at the same time; the
        // rest get an empty list.
        if (!done.compareAndSet(false, true)) return emptyList()
        val tracked = store.interruptUnfinished(live)
        // Settlement is launched, so this returns before any result or notice is sent.
        settleInterrupted()
        return tracked
    }

    /** Settles interrupted runs in the background; safe to call repeatedly. */
    fun settleInterrupted() {
        scope.launch {
            // The lock spans the whole pass, so a second pass waits and then filters out runs the
            // first one has told.
            lock.withLock {
                store.all()
                    .filter { it.phase == RunPhase.Interrupted && !told(it) }
                    .forEach { runCatching { settle(it) } }
            }
        }
    }

    /**
     * Outbox ids of the notices that tell about an interrupted run.
     * A run with a reply is keyed by its delivery id, one without by its run id.
     */
    private fun noticeIds(run: StoredRun): List<String> = when {
        // These ids must match the ones settle delivers. A delivered run gets neither notice;
        // being saved as Ended keeps it out of later passes.
        run.reply != null && run.deliveryId != null -> listOf("uncertain:${run.deliveryId}", "failed:${run.deliveryId}")
        else -> listOf("interrupted:${run.id}")
    }

    /** Whether the interrupted run has already been told, so settlement is idempotent. */
    private fun told(run: StoredRun): Boolean = noticeIds(run).any { outbox.get(it) != null }

    private suspend fun settle(run: StoredRun) {
        run.triggerWindowKey?.let { runs.interrupted(it, "run interrupted before the result was confirmed") }

        val peer = run.channelPeer ?: ChannelPeer("local", "phone-owner", run.threadId)
        // Without a channel nothing is sent, so the run stays untold and a later pass tries it
        // again.
        val channel = channelFor(peer.channelId) ?: return

        val deliveryId = run.deliveryId
        val reply = run.reply

        if (reply == null || deliveryId == null) {
            // No reply to deliver: record the interruption in the conversation
            // once, then send a notice.
            val noticeId = "interrupted:${run.id}"
            // The turn is keyed by the notice id, so repeated passes add it only once.
            if (replies.turns(run.threadId).none { it.runId == noticeId }) {
                replies.append(
                    run.threadId,
                    Turn(run.goal, tr(R.string.recover_interrupted_turn), status = "failed", runId = noticeId),
                )
            }
            outbox.deliver(channel, peer, Delivery.Notice(noticeId, run.threadId, tr(R.string.recover_interrupted, run.goal.take(40))))
            return
        }

        // Pending or Attempting records are sent again; other states are kept as they are. With no
        // record, the reply goes out as a new result under the same id.
        val recovered = outbox.get(deliveryId)?.let { record ->
            when (record.state) {
                DeliveryState.Pending, DeliveryState.Attempting -> outbox.deliver(channel, peer, record.delivery).state
                else -> record.state
            }
        } ?: outbox.deliver(
            channel,
            peer,
            Delivery.Result(deliveryId, run.threadId, reply, success = true, body = tr(R.string.recovered_result)),
        ).state

        when (recovered) {
            DeliveryState.Delivered -> finish(run, reply)
            DeliveryState.Failed ->
                outbox.deliver(channel, peer, Delivery.Notice("failed:$deliveryId", run.threadId, tr(R.string.recover_delivery_failed)))
            else -> outbox.deliver(
                channel,
                peer,
                Delivery.Notice("uncertain:$deliveryId", run.threadId, tr(R.string.recover_maybe_delivered)),
            )
        }
    }

    private fun finish(run: StoredRun, reply: String) {
        store.save(run.copy(phase = RunPhase.Ended))
        val key = run.triggerWindowKey ?: return
        // A null runSucceeded counts as delivered.
        if (run.runSucceeded == false) runs.actionFailed(key, reply) else runs.delivered(key)
    }
}
