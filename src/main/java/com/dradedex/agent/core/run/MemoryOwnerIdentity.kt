package com.dradedex.agent.core.run

/**
 * Which channel peers are the phone's owner, kept in memory. A peer is matched by channel and
 * peer id; its thread does not matter.
 */
class MemoryOwnerIdentity {
    private val owners = mutableSetOf<Pair<String, String>>()

    @Synchronized fun bind(peer: ChannelPeer) { owners += peer.channelId to peer.peerId }

    @Synchronized fun unbind(peer: ChannelPeer) { owners -= peer.channelId to peer.peerId }

    @Synchronized fun isOwner(peer: ChannelPeer): Boolean = (peer.channelId to peer.peerId) in owners
}
