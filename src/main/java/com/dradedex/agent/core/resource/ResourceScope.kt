/*
 * Collects release callbacks for resources created in given coroutine contexts, and runs them all
 * on close, each back in the context it was created in. After close, acquire releases whatever it
 * has just created and throws IllegalStateException.
 */
package com.dradedex.agent.core.resource

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class ResourceScope {
	private class Entry(val context: CoroutineContext, val release: () -> Unit)

	private val lock = Any()
	private val entries = mutableListOf<Entry>()
	private var closed = false

	suspend fun <T> acquire(
		context: CoroutineContext,
		release: (T) -> Unit,
		create: suspend () -> T,
	): T {
		val resource =
			withContext(context) {
				val resource = create()
				synchronized(lock) {
					// Checking under the lock means a concurrent close either sees this entry or
					// leaves this call to release the resource itself.
					if (!closed) {
						entries += Entry(context) { release(resource) }
					}
					closed
				}.let { alreadyClosed ->
					if (alreadyClosed) {
						release(resource)
						throw IllegalStateException("resource scope already closed")
					}
				}
				resource
			}
		return resource
	}

	// Releases entries in reverse acquisition order, collecting failures as suppressed exceptions.
	suspend fun close() {
		val pending =
			synchronized(lock) {
				closed = true
				entries.asReversed().toList().also {
					entries.clear()
				}
			}
		var failure: Throwable? = null
		pending.forEach { entry ->
			try {
				// NonCancellable lets each release run even when the closing coroutine is already
				// cancelled.
				withContext(entry.context + NonCancellable) {
					entry.release()
				}
			} catch (error: Throwable) {
				val current = failure
				if (current == null) {
					failure = error
				} else {
					current.addSuppressed(error)
				}
			}
		}
		failure?.let { throw it }
	}
}
