package com.dradedex.agent.core.agent

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin

/** Cancels the pending routed call, waits for it to finish and yields no outcome. */
internal suspend fun cancelPending(pending: Deferred<RoutedOutcome>): RoutedOutcome? {
    // Joining makes sure the call has fully stopped before yielding nothing.
    pending.cancelAndJoin()
    return null
}
