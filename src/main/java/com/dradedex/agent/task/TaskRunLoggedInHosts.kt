/*
 * Collects the hosts of registry entries marked as logged in by the user; toSet merges duplicate
 * hosts.
 */
package com.dradedex.agent.task

import com.dradedex.agent.cap.web.SiteRegistry
import kotlinx.coroutines.CoroutineScope

private class TaskRunLoggedInHosts(private val registry: SiteRegistry) {
    suspend operator fun invoke(scope: CoroutineScope): Set<String> =
        registry.list().filter { it.loggedInByUser }.map { it.host }.toSet()
}
