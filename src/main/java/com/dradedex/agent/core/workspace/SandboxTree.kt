package com.dradedex.agent.core.workspace

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One lock over the sandbox's files. Tools and cleanups that touch single workspaces take it
 * [shared]; installing, resetting and clearing every workspace take it [exclusive]ly.
 */
class SandboxTree {
    private val writer = Mutex()
    private val count = Mutex()
    private var readers = 0

    suspend fun <T> shared(block: suspend () -> T): T {
        count.withLock {
            if (readers++ == 0) {
                try {
                    writer.lock()
                } catch (e: Throwable) {
                    readers--
                    throw e
                }
            }
        }
        try {
            return block()
        } finally {
            count.withLock { if (--readers == 0) writer.unlock() }
        }
    }

    suspend fun <T> exclusive(block: suspend () -> T): T = writer.withLock { block() }
}
