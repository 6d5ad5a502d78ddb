/*
 * Gives back the app pair list fixed at construction, the same on every call.
 */
package com.dradedex.agent.task

import kotlin.Pair

private class TaskRunAgentApps(private val apps: List<Pair<String, String>>) {
    suspend operator fun invoke(): List<Pair<String, String>> = apps
}
