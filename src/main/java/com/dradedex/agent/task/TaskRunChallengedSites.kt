/*
 * On each call, supplies the set of challenged sites that the site registry reports.
 */
package com.dradedex.agent.task

import com.dradedex.agent.cap.web.SiteRegistry
import kotlinx.coroutines.CoroutineScope

private class TaskRunChallengedSites(private val registry: SiteRegistry) {
    suspend operator fun invoke(scope: CoroutineScope): Set<String> = registry.challengedSites()
}
