/*
 * Returns the web stack from takeover with the login flag and hands back the resulting handover
 * activity.
 */
package com.dradedex.agent.task

import com.dradedex.agent.cap.web.WebStack
import com.dradedex.agent.takeover.HandoverActivity
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.returnWebFromTakeover(
    stack: WebStack,
    loggedIn: Boolean,
): HandoverActivity = stack.returnFromTakeover(loggedIn)
