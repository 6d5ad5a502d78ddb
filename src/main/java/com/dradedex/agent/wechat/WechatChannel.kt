/*
 * Connects the agent's channel interface to a WeChat account held in WechatStore. start installs
 * the sink that takes input, and pollOnce pushes the store's pending entries to it before fetching
 * API updates from the saved cursor. Only the account owner's messages are remembered, journaled
 * and forwarded. send maps a delivery to text and sends it with the peer's stored context token.
 * pollOnce does nothing until start has set a sink.
 */
package com.dradedex.agent.wechat

import android.util.Log
import com.dradedex.agent.core.run.Channel
import com.dradedex.agent.core.run.ChannelInput
import com.dradedex.agent.core.run.ChannelInputSink
import com.dradedex.agent.core.run.ChannelPeer
import com.dradedex.agent.core.run.Delivery
import com.dradedex.agent.core.run.SendOutcome
import com.dradedex.agent.core.wechat.WechatApi
import com.dradedex.agent.core.wechat.WechatApiException
import com.dradedex.agent.core.wechat.WechatUpdates
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WechatChannel(
    private val store: WechatStore,
    private val api: WechatApi,
    private val log: (String) -> Unit = { Log.i(TAG, it) },
) : Channel {
    override val id = ID

    override val confirms = false

    @Volatile
    private var sink: ChannelInputSink? = null

    override fun isAlive(peer: ChannelPeer): Boolean =
        peer.channelId == id && store.enabled() && store.account() != null

    override fun start(sink: ChannelInputSink): AutoCloseable {
        this.sink = sink
        // Closing clears the sink only if it is still the one this call installed, so closing an
        // old handle after a newer start keeps the newer sink.
        return AutoCloseable { if (this.sink === sink) this.sink = null }
    }

    suspend fun pollOnce(): WechatUpdates? {
        // With no sink set, it returns null before touching the store or the API.
        val currentSink = sink ?: return null

        // Pending entries go to the sink again on every poll, ahead of new updates.
        store.pending().forEach { pending ->
            currentSink.receive(
                ChannelInput.Text(
                    peer = pending.peer,
                    messageId = pending.messageId,
                    text = pending.text,
                ),
            )
        }

        val account = store.account() ?: return null
        // A missing cursor is sent as an empty string.
        val updates = api.updates(account, store.cursor().orEmpty())
        updates.msgs.forEach { message ->
            if (message.fromUserId != account.ownerId) return@forEach
            // The context token is saved before the text and ID checks, so even a message that is
            // skipped still updates the token that send uses.
            store.rememberContext(account.ownerId, message.contextToken)
            val text = message.userText() ?: return@forEach
            val messageId = message.messageId ?: return@forEach
            val peer = store.peer(account.ownerId)
            // The message is forwarded only when journal returns true. A false result from the
            // store means it is not passed on.
            if (store.journal(messageId = messageId, peer = peer, text = text)) {
                currentSink.receive(ChannelInput.Text(peer, messageId, text))
            }
        }
        // An empty cursor in the response keeps the saved cursor unchanged.
        if (updates.cursor.isNotEmpty()) store.saveCursor(updates.cursor)
        return updates
    }

    override suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome {
        if (peer.channelId != id || !isAlive(peer)) return SendOutcome.Failed
        val account = store.account() ?: return SendOutcome.Failed
        val text = when (delivery) {
            is Delivery.Ask -> delivery.text
            is Delivery.Result -> delivery.text
            is Delivery.Notice -> delivery.text
            is Delivery.Progress -> delivery.text
        }

        // Time each send so its duration shows up in the log.
        return withContext(Dispatchers.IO) {
            val started = System.nanoTime()
            val outcome = try {
                api.sendText(
                    account = account,
                    peerId = peer.peerId,
                    clientId = delivery.id,
                    text = text,
                    contextToken = store.contextToken(peer.peerId),
                )
                SendOutcome.Delivered
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of turning into an
                // outcome.
                throw cause
            } catch (_: WechatApiException) {
                SendOutcome.Failed
            } catch (_: IOException) {
                // An I/O error maps to Uncertain, because the text may or may not have been sent.
                SendOutcome.Uncertain
            }
            // The nanosecond gap is divided down to whole milliseconds. For example, 2,500,000 ns
            // gives 2 ms.
            val elapsedMs = (System.nanoTime() - started) / 1_000_000
            log("${delivery::class.simpleName} send $outcome in ${elapsedMs} ms")
            outcome
        }
    }

    override fun acknowledge(messageId: String) {
        store.acknowledge(messageId)
    }

    companion object {
        const val ID = "wechat"
        private const val TAG = "HanaWechat"
    }
}
