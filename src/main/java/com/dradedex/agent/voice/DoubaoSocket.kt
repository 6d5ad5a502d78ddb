/*
 * Abstracts the packet transport: received binary frames arrive on incoming, and outgoing packets
 * go through send.
 */
package com.dradedex.agent.voice

import kotlinx.coroutines.channels.ReceiveChannel

internal interface DoubaoSocket {
    val incoming: ReceiveChannel<ByteArray>
    fun send(packet: ByteArray)
    fun close()
}
