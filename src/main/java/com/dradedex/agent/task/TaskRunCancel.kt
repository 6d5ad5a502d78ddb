/*
 * Passes cancellation of a task's takeover to Takeover.cancel.
 */
package com.dradedex.agent.task

import com.dradedex.agent.takeover.Takeover

internal suspend fun cancelTakeover(takeover: Takeover) {
    takeover.cancel()
}
