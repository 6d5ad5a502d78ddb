package com.dradedex.agent.core.run

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/**
 * Where a delivery stands. [Pending]: recorded, not sent yet (its channel could not take it);
 * [Attempting]: a send began and has not come back, so after a restart it may have to go again;
 * [Uncertain]: the send ended without knowing whether it arrived.
 */
@Serializable
enum class DeliveryState { Pending, Attempting, Delivered, Failed, Uncertain }

/** One delivery in the outbox, with the peer it goes to and where it stands. */
@Serializable
data class OutboxRecord(
    val delivery: Delivery,
    val peer: ChannelPeer,
    val state: DeliveryState,
    val attempts: Int = 0,
    val updatedAtMs: Long = 0,
)

/** The durable records of an [Outbox], by delivery id. */
interface OutboxStore {
    fun put(record: OutboxRecord)

    fun get(id: String): OutboxRecord?

    fun all(): List<OutboxRecord>
}

/**
 * Sends deliveries to channels and records each one before and after the send, so a delivery
 * cut off by the process dying is found [DeliveryState.Pending] or [DeliveryState.Attempting]
 * after a restart and can be sent again. A delivery already [DeliveryState.Delivered] is never
 * sent twice.
 */
class Outbox(
    private val store: OutboxStore,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val lock = Mutex()

    fun get(id: String): OutboxRecord? = store.get(id)

    suspend fun deliver(channel: Channel, peer: ChannelPeer, delivery: Delivery): OutboxRecord = lock.withLock {
        val known = store.get(delivery.id)
        if (known?.state == DeliveryState.Delivered) return@withLock known
        val attempts = known?.attempts ?: 0
        // A channel that can't reach the peer leaves the delivery waiting.
        if (!channel.isAlive(peer)) {
            return@withLock OutboxRecord(delivery, peer, DeliveryState.Pending, attempts, clock()).also(store::put)
        }
        store.put(OutboxRecord(delivery, peer, DeliveryState.Attempting, attempts + 1, clock()))
        val state = when (channel.send(peer, delivery)) {
            SendOutcome.Delivered -> DeliveryState.Delivered
            SendOutcome.Failed -> DeliveryState.Failed
            SendOutcome.Uncertain -> DeliveryState.Uncertain
        }
        OutboxRecord(delivery, peer, state, attempts + 1, clock()).also(store::put)
    }
}
